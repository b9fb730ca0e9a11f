package ObnoRix.Base;

/**
 * An operation of an expression on one operand (Left, for NOT and negation) or two. Numbers
 * are computed as doubles; '+' joins the operands as text when either is a string; comparisons
 * order numbers by value and strings by their characters; AND, OR, XOR and NOT take booleans.
 * An arithmetic operation on null gives null.
 */
public class TElOperationExpNode extends TElCustomExpNode
{
	protected TElExprOperation FOperation;
	protected TElCustomExpNode FLeft;
	protected TElCustomExpNode FRight;

	public TElOperationExpNode(TElExprOperation Operation, TElCustomExpNode Left, TElCustomExpNode Right)
	{
		super();
		FOperation = Operation;
		FLeft = Left;
		FRight = Right;
	}

	protected static Object valueOf(TElCustomExpNode Node)
	{
		return Node == null ? null : Node.getValue();
	}

	protected static double toNumber(Object V)
	{
		if (V instanceof Number)
			return ((Number)V).doubleValue();
		if (V instanceof Boolean)
			return ((Boolean)V).booleanValue() ? 1 : 0;
		if (V instanceof String)
			return SBExprEval.strToNumber(((String)V).trim());
		throw new EElExprParsingError("Not a number: {0}", String.valueOf(V), 0);
	}

	protected static boolean toBoolean(Object V)
	{
		if (V instanceof Boolean)
			return ((Boolean)V).booleanValue();
		if (V instanceof Number)
			return ((Number)V).doubleValue() != 0;
		if (V instanceof String)
		{
			if (((String)V).equalsIgnoreCase("TRUE"))
				return true;
			if (((String)V).equalsIgnoreCase("FALSE"))
				return false;
		}
		throw new EElExprParsingError("Not a boolean: {0}", String.valueOf(V), 0);
	}

	/**
	 * Negative, zero or positive as L is below, equal to or above R.
	 */
	protected static int compare(Object L, Object R)
	{
		if ((L instanceof String) && (R instanceof String))
			return ((String)L).compareTo((String)R);
		if ((L instanceof Boolean) && (R instanceof Boolean))
			return Boolean.compare((Boolean)L, (Boolean)R);
		return Double.compare(toNumber(L), toNumber(R));
	}

	public Object getValue()
	{
		Object L = valueOf(FLeft);
		switch (FOperation)
		{
			case opNot:
				return Boolean.valueOf(!toBoolean(L));
			case opNeg:
				return L == null ? null : Double.valueOf(-toNumber(L));
			case opAnd:
				// the right side is not evaluated once the left decides
				return Boolean.valueOf(toBoolean(L) && toBoolean(valueOf(FRight)));
			case opOr:
				return Boolean.valueOf(toBoolean(L) || toBoolean(valueOf(FRight)));
			default:
				break;
		}
		Object R = valueOf(FRight);
		switch (FOperation)
		{
			case opXor:
				return Boolean.valueOf(toBoolean(L) ^ toBoolean(R));
			case opEQ:
			case opNE:
				boolean Equal;
				if ((L == null) || (R == null))
					Equal = (L == null) && (R == null);
				else
					Equal = compare(L, R) == 0;
				return Boolean.valueOf((FOperation == TElExprOperation.opEQ) == Equal);
			case opLT:
				return Boolean.valueOf(compare(L, R) < 0);
			case opLE:
				return Boolean.valueOf(compare(L, R) <= 0);
			case opGT:
				return Boolean.valueOf(compare(L, R) > 0);
			case opGE:
				return Boolean.valueOf(compare(L, R) >= 0);
			default:
				break;
		}
		if ((FOperation == TElExprOperation.opAdd) && ((L instanceof String) || (R instanceof String)))
			return String.valueOf(L == null ? "" : L) + String.valueOf(R == null ? "" : R);
		if ((L == null) || (R == null))
			return null;
		double A = toNumber(L);
		double B = toNumber(R);
		switch (FOperation)
		{
			case opAdd:
				return Double.valueOf(A + B);
			case opSub:
				return Double.valueOf(A - B);
			case opMul:
				return Double.valueOf(A * B);
			case opDiv:
				return Double.valueOf(A / B);
			case opMod:
				return Double.valueOf(A % B);
			default:
				throw new EElExprParsingError("Invalid operation: {0}", FOperation.name(), 0);
		}
	}
}
