package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * One Rabbit state (RFC 4503): the eight state words X, the eight counters C, the eight 16-bit
 * subkeys K of the key setup and the counter carry bit.
 */
public class Rabbit_Instance extends FpcBaseRecordType {
	public int[] X = new int[8];
	public int[] C = new int[8];
	public int[] K = new int[8];
	public byte Carry;

	@Override
	public void fpcDeepCopy(FpcBaseRecordType dest) {
		Rabbit_Instance d = (Rabbit_Instance) dest;
		d.X = X.clone();
		d.C = C.clone();
		d.K = K.clone();
		d.Carry = Carry;
	}
}
