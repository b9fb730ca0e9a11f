package ObnoRix.LDAP;

/**
 * How TElLDAPSClient binds: simple (DN and password) or SASL (SASLMechanism).
 */
public enum TSBLDAPAuthenticationType
{
	autSimple,
	autSASL;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBLDAPAuthenticationType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
