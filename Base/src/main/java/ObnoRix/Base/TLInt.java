package ObnoRix.Base;

/**
 * A long unsigned number: Length 32-bit digits, least significant first, in Digits (which has room
 * for MAXDIGIT of them). SBMath works on it; callers fill and read the digits directly.
 */
public class TLInt
{
	/** The most digits a TLInt holds (24576 bits). */
	public static final int MAXDIGIT = 768;

	public int Length;
	public int[] Digits = new int[MAXDIGIT];
}
