package ObnoRix.SAMLCommon;

/**
 * Where an SP session is valid: salDomain, the whole host (cookie path /); salPage, only
 * the page that was requested.
 */
public enum TSBSAMLAccessLevel
{
	salDomain,
	salPage;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSAMLAccessLevel fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
