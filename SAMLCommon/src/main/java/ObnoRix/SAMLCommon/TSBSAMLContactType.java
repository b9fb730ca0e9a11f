package ObnoRix.SAMLCommon;

/**
 * The contactType of a metadata ContactPerson (SAML 2.0 metadata, section 2.3.2.2).
 */
public enum TSBSAMLContactType
{
	sctTechnical,
	sctSupport,
	sctAdministrative,
	sctBilling,
	sctOther;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSAMLContactType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
