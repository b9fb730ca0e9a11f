package ObnoRix.Base;

/**
 * The operations of an expression (TElCustomExpressionEvaluator). SBExprEval holds, by ordinal,
 * their spellings, operand counts and precedences; the parser tries them in ordinal order, so an
 * operator that is the prefix of another comes after it. opNone (ordinal 16) means no operation.
 */
public enum TElExprOperation
{
	opEQ,
	opNE,
	opLE,
	opGE,
	opLT,
	opGT,
	opAnd,
	opOr,
	opXor,
	opNot,
	opAdd,
	opSub,
	opMul,
	opDiv,
	opMod,
	opNeg,
	opNone;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TElExprOperation fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
