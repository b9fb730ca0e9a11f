package ObnoRix.LDAP;

/**
 * How a condition joins the conditions before it in a TElLDAPSSearchFilter: and, or, and not (a
 * first condition with loNot is negated alone).
 */
public enum TSBLDAPSLogicalOperator
{
	loAnd,
	loOr,
	loNot;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBLDAPSLogicalOperator fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
