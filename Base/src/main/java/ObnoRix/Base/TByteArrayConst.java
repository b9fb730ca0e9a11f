package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** A constant byte array (an OID or a marker); assign hands out a copy of its bytes. */
public final class TByteArrayConst extends FpcBaseRecordType {
	public byte[] Data = new byte[0];

	public TByteArrayConst() {
	}

	public static TByteArrayConst assign(byte[] Value) {
		TByteArrayConst result = new TByteArrayConst();
		result.Data = Value == null ? new byte[0] : Value.clone();
		return result;
	}

	/** The chars of S, one byte each. */
	public static TByteArrayConst assign(String S) {
		return assign(SBUtils.bytesOfString(S));
	}

	public static byte[] assign(TByteArrayConst Value) {
		return Value.Data.clone();
	}

	public static byte[] assign_2(TByteArrayConst Value) {
		return assign(Value);
	}

	public void fpcDeepCopy(TByteArrayConst Dest) {
		Dest.Data = Data.clone();
	}
}
