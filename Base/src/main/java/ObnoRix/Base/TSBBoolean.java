/*
 * Holds one boolean in a mutable record, so a handler can change a value that its caller reads
 * afterwards. Static helpers read the value or combine it with plain booleans.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** A boolean held by reference, for var and out parameters of events. */
public final class TSBBoolean extends FpcBaseRecordType {
	public boolean value;

	public TSBBoolean() {
	}

	public static TSBBoolean assign(boolean Value) {
		TSBBoolean result = new TSBBoolean();
		result.value = Value;
		return result;
	}

	/**
	 * Reads the held value; a null argument throws NullPointerException.
	 */
	public static boolean assign(TSBBoolean Value) {
		return Value.value;
	}

	public static boolean not(TSBBoolean Value) {
		return !Value.value;
	}

	public static boolean and(TSBBoolean A, TSBBoolean B) {
		// Short-circuits: when A.value is false, B is not read, so a null B throws only when
		// A.value is true.
		return A.value && B.value;
	}

	public static boolean and(TSBBoolean A, boolean B) {
		return A.value && B;
	}

	public static boolean and(boolean A, TSBBoolean B) {
		return A && B.value;
	}

	public static boolean or(TSBBoolean A, TSBBoolean B) {
		return A.value || B.value;
	}

	public static boolean or(TSBBoolean A, boolean B) {
		return A.value || B;
	}

	public static boolean or(boolean A, TSBBoolean B) {
		return A || B.value;
	}

	public void fpcDeepCopy(TSBBoolean Dest) {
		Dest.value = value;
	}
}
