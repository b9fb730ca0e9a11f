package ObnoRix.SAMLCommon;

/**
 * Which form an AuthnContext takes: sacV1 writes the AuthnContextClassRef, sacV2
 * only the declaration or declaration reference.
 */
public enum TSBSAMLAuthnContextChoice
{
	sacV1,
	sacV2;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSAMLAuthnContextChoice fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
