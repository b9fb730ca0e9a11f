package ObnoRix.Base;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Expression evaluator with named variables and a few built-in string functions; multi-file
 * transfers use it for "expr:" masks, with the variables FileName, FileSize, FileCTime, FileMTime
 * and CurrentTime. Variable and function names are not case-sensitive. A date variable reads as
 * a number of days (OLE date), so "CurrentTime - FileMTime < 1" picks files changed within a day.
 * Functions: LowerCase(s), UpperCase(s), Length(s), Pos(sub, s) (1-based, 0 if absent),
 * Copy(s, index, count) (1-based).
 */
public class TElBuiltinExpressionEvaluator extends TElCustomExpressionEvaluator
{
	protected Variables FVariables;

	public TElBuiltinExpressionEvaluator()
	{
		super();
		FVariables = new Variables();
	}

	public Variables getVariables()
	{
		return FVariables;
	}

	@Override
	protected Object getVariableValue(String Name)
	{
		String Key = Name.toUpperCase(Locale.ROOT);
		if (!FVariables.FItems.containsKey(Key))
			throw new EElExprParsingError("Unknown variable: {0}", Name, 0);
		Object V = FVariables.FItems.get(Key);
		if (V instanceof Date)
			return Double.valueOf(SBUtils.dateTimeToOADate((Date)V));
		return V;
	}

	@Override
	protected Object getFunctionResult(String Name, Object[] Arguments)
	{
		String F = Name.toUpperCase(Locale.ROOT);
		int Count = Arguments == null ? 0 : Arguments.length;
		if (F.equals("LOWERCASE") && Count == 1)
			return SBStrUtils.stringToLower(text(Arguments[0]));
		if (F.equals("UPPERCASE") && Count == 1)
			return SBStrUtils.stringToUpper(text(Arguments[0]));
		if (F.equals("LENGTH") && Count == 1)
			return Double.valueOf(text(Arguments[0]).length());
		if (F.equals("POS") && Count == 2)
			return Double.valueOf(SBStrUtils.stringIndexOf(text(Arguments[1]), text(Arguments[0])));
		if (F.equals("COPY") && Count == 3)
			return SBStrUtils.stringSubstring(text(Arguments[0]), (int)number(Arguments[1]), (int)number(Arguments[2]));
		throw new EElExprParsingError("Unknown function: {0}", Name, 0);
	}

	static String text(Object V)
	{
		if (V == null)
			return "";
		if ((V instanceof Double) && ((Double)V).doubleValue() == Math.rint((Double)V))
			return Long.toString(((Double)V).longValue());
		return V.toString();
	}

	static double number(Object V)
	{
		if (V instanceof Number)
			return ((Number)V).doubleValue();
		return SBExprEval.strToNumber(text(V).trim());
	}

	@Override
	public void Destroy()
	{
		FVariables.clear();
		super.Destroy();
	}

	/**
	 * The evaluator's variables by name; a value is a String, a Number, a Boolean or a Date.
	 */
	public static class Variables
	{
		protected final LinkedHashMap<String, Object> FItems = new LinkedHashMap<String, Object>();

		/** Sets the variable, replacing an earlier value of the same name. */
		public void add(String Name, Object Value)
		{
			FItems.put(Name.toUpperCase(Locale.ROOT), Value);
		}

		public void clear()
		{
			FItems.clear();
		}
	}
}
