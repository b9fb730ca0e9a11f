package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * A 256-bit message digest (SHA-256) as 8 words. The digest bytes are the words written
 * one after the other, each little-endian: byte 0 of the digest is the low byte of A.
 */
public class TMessageDigest256 extends FpcBaseRecordType {
	public int A;
	public int B;
	public int C;
	public int D;
	public int E;
	public int F;
	public int G;
	public int H;
}
