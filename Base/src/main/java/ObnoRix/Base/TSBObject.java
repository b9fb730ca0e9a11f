/*
 * Holds an object reference that a callee can replace; equal and not_equal compare with ==, so two
 * equal but distinct objects count as different.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** An object reference held by reference, for var and out parameters. */
public final class TSBObject extends FpcBaseRecordType {
	public Object value;

	public TSBObject() {
	}

	public static TSBObject assign(Object Value) {
		TSBObject result = new TSBObject();
		result.value = Value;
		return result;
	}

	public static boolean equal(TSBObject A, Object B) {
		return A.value == B;
	}

	public static boolean not_equal(TSBObject A, Object B) {
		return A.value != B;
	}

	public void fpcDeepCopy(TSBObject Dest) {
		// Only the reference is copied; both holders then point at the same object.
		Dest.value = value;
	}
}
