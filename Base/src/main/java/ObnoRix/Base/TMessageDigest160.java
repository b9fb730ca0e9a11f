package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * A 160-bit message digest (SHA-1) as 5 words. The digest bytes are the words written
 * one after the other, each little-endian: byte 0 of the digest is the low byte of A.
 */
public class TMessageDigest160 extends FpcBaseRecordType {
	public int A;
	public int B;
	public int C;
	public int D;
	public int E;
}
