/*
 * Wraps an int in a mutable object so a callee can change the caller's value. The static helpers
 * stand in for Pascal operators, and the arithmetic ones return fresh holders instead of changing
 * their operands.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** An integer held by reference, for var and out parameters. */
public final class TSBInteger extends FpcBaseRecordType {
	public int value;

	public TSBInteger() {
	}

	public static TSBInteger assign(int Value) {
		TSBInteger result = new TSBInteger();
		result.value = Value;
		return result;
	}

	public static int assign(TSBInteger Value) {
		return Value.value;
	}

	public static boolean equal(TSBInteger A, int B) {
		return A.value == B;
	}

	public static boolean not_equal(TSBInteger A, int B) {
		return A.value != B;
	}

	public static boolean not_equal(TSBInteger A, TSBInteger B) {
		return A.value != B.value;
	}

	public static boolean not_equal(int A, int B) {
		return A != B;
	}

	public static boolean greater(int A, int B) {
		return A > B;
	}

	public static boolean greater(TSBInteger A, int B) {
		return A.value > B;
	}

	public static boolean greater(TSBInteger A, TSBInteger B) {
		return A.value > B.value;
	}

	public static boolean lower(TSBInteger A, int B) {
		return A.value < B;
	}

	public static boolean lower_or_equal(TSBInteger A, int B) {
		return A.value <= B;
	}

	public static TSBInteger plus(TSBInteger A, TSBInteger B) {
		// Sums wrap in Java int arithmetic: a value of Integer.MAX_VALUE plus 1 gives
		// Integer.MIN_VALUE.
		return assign(A.value + B.value);
	}

	public static TSBInteger plus(TSBInteger A, int B) {
		return assign(A.value + B);
	}

	public static TSBInteger plus(int A, TSBInteger B) {
		return assign(A + B.value);
	}

	public static TSBInteger minus(TSBInteger A, int B) {
		return assign(A.value - B);
	}

	public static TSBInteger minus(int A, TSBInteger B) {
		return assign(A - B.value);
	}

	public static int and(TSBInteger A, int B) {
		return A.value & B;
	}

	public static int and(TSBInteger A, short B) {
		// B is sign-extended before the mask, so a short of -1 becomes all 32 bits set and the
		// result is A.value unchanged.
		return A.value & B;
	}

	public static int shr(TSBInteger A, int B) {
		// A logical shift fills the top with zeros, so -8 shifted by 1 gives 2147483644; Java uses
		// only the low five bits of B, so a shift by 32 returns the value as it was.
		return A.value >>> B;
	}

	public void fpcDeepCopy(TSBInteger Dest) {
		Dest.value = value;
	}
}
