/*
 * Holds a string a callee can replace while keeping null out: assign, equal and plus read a null
 * argument as empty, so equal(A, null) is true when A holds an empty string, and plus(null, B)
 * yields B's text.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** A string held by reference, for var and out parameters. */
public final class TSBString extends FpcBaseRecordType {
	public String value = "";

	public TSBString() {
	}

	public static TSBString assign(String Value) {
		TSBString result = new TSBString();
		result.value = Value == null ? "" : Value;
		return result;
	}

	public static String assign(TSBString Value) {
		return Value.value;
	}

	public static boolean equal(TSBString A, String B) {
		return A.value.equals(B == null ? "" : B);
	}

	public static boolean not_equal(TSBString A, String B) {
		return !equal(A, B);
	}

	public static TSBString plus(String A, TSBString B) {
		return assign((A == null ? "" : A) + B.value);
	}

	public static TSBString plus(TSBString A, String B) {
		return assign(A.value + (B == null ? "" : B));
	}

	@Override
	public void fpcInitializeRec() {
		// Resets to empty, the same as the field's initial value.
		value = "";
	}

	public void fpcDeepCopy(TSBString Dest) {
		Dest.value = value;
	}
}
