package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * A 128-bit message digest (MD5) as 4 words. The digest bytes are the words written
 * one after the other, each little-endian: byte 0 of the digest is the low byte of A.
 */
public class TMessageDigest128 extends FpcBaseRecordType {
	public int A;
	public int B;
	public int C;
	public int D;
}
