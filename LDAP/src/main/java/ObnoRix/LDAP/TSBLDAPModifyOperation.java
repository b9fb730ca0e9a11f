package ObnoRix.LDAP;

/**
 * What is done with a TElLDAPPartialAttribute: moNone writes it as an attribute of a new entry
 * (AddRequest); moAdd, moDelete and moReplace are the modify operations add(0), delete(1) and
 * replace(2) of RFC 4511, 4.6.
 */
public enum TSBLDAPModifyOperation
{
	moNone,
	moAdd,
	moDelete,
	moReplace;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBLDAPModifyOperation fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
