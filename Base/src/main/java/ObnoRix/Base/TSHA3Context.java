package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The running state of SBSHA3's SHA-3: the 25-lane Keccak state A with the work lanes B, C and D,
 * the digest length in bytes, the rate (BlockLen) and the partial block.
 */
public class TSHA3Context extends FpcBaseRecordType {
	public long Size;
	public int HashLength;
	public int BlockLen;
	public byte[] Buffer;
	public int BufSize;
	public long[] A;
	public long[] B;
	public long[] C;
	public long[] D;
}
