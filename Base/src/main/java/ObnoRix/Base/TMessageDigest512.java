package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * A 512-bit message digest (SHA-512) as 8 64-bit words. The digest bytes are the words written
 * one after the other, each little-endian: byte 0 of the digest is the low byte of A.
 */
public class TMessageDigest512 extends FpcBaseRecordType {
	public long A;
	public long B;
	public long C;
	public long D;
	public long E;
	public long F;
	public long G;
	public long H;
}
