package ObnoRix.Base;

/**
 * The protection a SASL mechanism gives the session after authentication: none, integrity, or
 * integrity and privacy (the "auth", "auth-int" and "auth-conf" qualities of protection).
 */
public enum TSBSASLSecurityLevel
{
	saslAuthOnly,
	saslAuthIntegrity,
	saslAuthConfidentiality;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
