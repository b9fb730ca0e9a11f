package ObnoRix.Base;

/**
 * Tables of the expression operations, indexed by TElExprOperation ordinal, and number parsing
 * for TElCustomExpressionEvaluator. Operators1 is the main spelling and Operators2 another one
 * ("" for none); Operands is 1 for an operator before its operand and 2 for one between two;
 * lower Precedences bind tighter.
 */
public final class SBExprEval
{
	public static final String[] Operators1 = new String[] {
		"==", "<>", "<=", ">=", "<", ">", "AND", "OR", "XOR", "NOT", "+", "-", "*", "/", "MOD", "-", "" };

	public static final String[] Operators2 = new String[] {
		"=", "!=", "", "", "", "", "and", "or", "xor", "not", "", "", "", "", "mod", "", "" };

	public static final byte[] Operands = new byte[] {
		2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 1, 0 };

	public static final byte[] Precedences = new byte[] {
		4, 4, 4, 4, 4, 4, 6, 8, 7, 5, 3, 3, 2, 2, 2, 1, 100 };

	/**
	 * Reads a number written with digits, an optional '.' fraction and an optional exponent, in
	 * the invariant format.
	 */
	public static double strToNumber(String S)
	{
		try
		{
			return Double.parseDouble(S);
		}
		catch (NumberFormatException e)
		{
			throw new EElExprParsingError("Invalid number: {0}", S, 0);
		}
	}
}
