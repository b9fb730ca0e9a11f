package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The running state of SBSHA's SHA-1: the five chaining words, the byte count, the partial
 * 64-byte block and the 80-word message schedule.
 */
public class TSHA1Context extends FpcBaseRecordType {
	public int A;
	public int B;
	public int C;
	public int D;
	public int E;
	public long Size;
	public byte[] Buffer = new byte[64];
	public int BufSize;
	public int[] LChunk = new int[80];

	@Override
	public void fpcDeepCopy(FpcBaseRecordType dest) {
		TSHA1Context d = (TSHA1Context) dest;
		d.A = A;
		d.B = B;
		d.C = C;
		d.D = D;
		d.E = E;
		d.Size = Size;
		d.Buffer = Buffer.clone();
		d.BufSize = BufSize;
		d.LChunk = LChunk.clone();
	}
}
