package ObnoRix.LDAP;

/**
 * Scope of a search (RFC 4511, 4.5.1.2): the base entry only, its children, or the whole subtree;
 * the ordinal is the value sent.
 */
public enum TSBLDAPScope
{
	scBase,
	scOneLevel,
	scSubtree;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBLDAPScope fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
