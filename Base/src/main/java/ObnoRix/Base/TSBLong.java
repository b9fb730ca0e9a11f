package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** A 64-bit integer held by reference, for var and out parameters. */
public final class TSBLong extends FpcBaseRecordType {
	public long value;

	public TSBLong() {
	}

	public static TSBLong assign(long Value) {
		TSBLong result = new TSBLong();
		result.value = Value;
		return result;
	}
}
