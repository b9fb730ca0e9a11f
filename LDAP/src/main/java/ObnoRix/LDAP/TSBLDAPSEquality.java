package ObnoRix.LDAP;

/**
 * The match of a search filter condition (RFC 4515): =, ~=, >=, <=, present (=*) and substrings (=
 * with * kept as the wildcard).
 */
public enum TSBLDAPSEquality
{
	eqEqual,
	eqApproximate,
	eqGreaterOrEqual,
	eqLessOrEqual,
	eqPresent,
	eqSubstring;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBLDAPSEquality fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
