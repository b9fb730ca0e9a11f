package ObnoRix.Base;

/**
 * The GOST R 34.11-94 with GOST R 34.10 signature algorithms (RFC 4491); they take no parameters.
 */
public class TElGOST3411WithGOST3410AlgorithmIdentifier extends TElAlgorithmIdentifier
{
	public TElGOST3411WithGOST3410AlgorithmIdentifier()
	{
		super();
		FAlgorithmOID = SBConstants.getOIDByAlgorithm(26);
		FAlgorithm = 26;
	}

	@Override
	protected void loadParameters(TElASN1CustomTag Params)
	{
		FParameters = new byte[0];
	}
}
