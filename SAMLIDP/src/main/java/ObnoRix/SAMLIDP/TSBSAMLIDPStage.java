package ObnoRix.SAMLIDP;

/**
 * Stage of an IdP session.
 */
public enum TSBSAMLIDPStage
{
	idpsStart;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSAMLIDPStage fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
