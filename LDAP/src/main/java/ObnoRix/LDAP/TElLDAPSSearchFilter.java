package ObnoRix.LDAP;

import org.freepascal.rtl.TObject;

/**
 * A search filter built from conditions (attribute, match, value), each joined to the ones
 * before it by a logical operator; toString gives it as a filter string (RFC 4515), values
 * escaped, e.g. (&(cn=Babs Jensen)(!(sn=Smith))).
 */
public class TElLDAPSSearchFilter extends TObject
{

	String FFilter;
	int FCount;

	public TElLDAPSSearchFilter()
	{
		super();
		FFilter = "";
		FCount = 0;
	}

	public TElLDAPSSearchFilter(TSBLDAPSLogicalOperator LogicalOperator, String Attribute, TSBLDAPSEquality Equality, String Value)
	{
		this();
		addCondition(LogicalOperator, Attribute, Equality, Value);
	}

	@Override
	public void Destroy()
	{
		FFilter = "";
		super.Destroy();
	}

	/**
	 * Adds the condition: loAnd and loOr join it to the filter so far, loNot adds it negated with
	 * and. Value is not read for eqPresent; with eqSubstring its asterisks are the wildcards.
	 */
	public void addCondition(TSBLDAPSLogicalOperator LogicalOperator, String Attribute, TSBLDAPSEquality Equality, String Value)
	{
		String Cond = "(" + Attribute;
		switch (Equality.fpcOrdinal())
		{
			case 0:
				Cond = Cond + "=" + escape(Value, false);
				break;
			case 1:
				Cond = Cond + "~=" + escape(Value, false);
				break;
			case 2:
				Cond = Cond + ">=" + escape(Value, false);
				break;
			case 3:
				Cond = Cond + "<=" + escape(Value, false);
				break;
			case 4:
				Cond = Cond + "=*";
				break;
			case 5:
				Cond = Cond + "=" + escape(Value, true);
				break;
		}
		Cond = Cond + ")";
		if (LogicalOperator == TSBLDAPSLogicalOperator.loNot)
			Cond = "(!" + Cond + ")";
		if (FCount == 0)
			FFilter = Cond;
		else if (LogicalOperator == TSBLDAPSLogicalOperator.loOr)
			FFilter = "(|" + FFilter + Cond + ")";
		else
			FFilter = "(&" + FFilter + Cond + ")";
		FCount++;
	}

	/**
	 * Value with NUL, parentheses, backslash (and the asterisk unless KeepAsterisk) written as
	 * "\" and two hex digits (RFC 4515, 3).
	 */
	static String escape(String Value, boolean KeepAsterisk)
	{
		StringBuilder Result = new StringBuilder();
		for (int i = 0; i < (Value == null ? 0 : Value.length()); i++)
		{
			char c = Value.charAt(i);
			if ((c == 0) || (c == '(') || (c == ')') || (c == '\\') || ((c == '*') && !KeepAsterisk))
				Result.append(String.format("\\%02x", (int) c));
			else
				Result.append(c);
		}
		return Result.toString();
	}

	/**
	 * The count of conditions added.
	 */
	public final int getCount()
	{
		return FCount;
	}

	@Override
	public String toString()
	{
		return FFilter;
	}

}
