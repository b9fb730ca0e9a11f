package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * A 384-bit message digest (SHA-384) as 6 64-bit words. The digest bytes are the words written
 * one after the other, each little-endian: byte 0 of the digest is the low byte of A.
 */
public class TMessageDigest384 extends FpcBaseRecordType {
	public long A;
	public long B;
	public long C;
	public long D;
	public long E;
	public long F;
}
