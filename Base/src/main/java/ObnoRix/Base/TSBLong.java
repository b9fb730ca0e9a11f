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

	public static long assign(TSBLong Value) {
		return Value.value;
	}

	public static TSBLong plus(TSBLong A, long B) {
		return assign(A.value + B);
	}

	public static boolean greater(TSBLong A, TSBLong B) {
		return A.value > B.value;
	}
}
