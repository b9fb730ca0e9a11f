package ObnoRix.Base;

/**
 * The ECDSA signature algorithms (RFC 5758): the hash is that of the algorithm, or for
 * ecdsa-with-Specified (16) the one its parameters name.
 */
public class TElECDSAAlgorithmIdentifier extends TElAlgorithmIdentifier
{
	protected int FHashAlgorithm = 32767;

	public TElECDSAAlgorithmIdentifier()
	{
		super();
		FAlgorithmOID = SBConstants.SB_OID_ECDSA_SHA1.Data.clone();
		FAlgorithm = 15;
	}

	public int getHashAlgorithm()
	{
		if (FAlgorithm == 16)
			return FHashAlgorithm;
		return SBConstants.getHashAlgorithmBySigAlgorithm(FAlgorithm);
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	@Override
	public boolean getIsSignatureAlgorithm()
	{
		return true;
	}

	@Override
	public int getSignatureHashAlgorithm()
	{
		return getHashAlgorithm();
	}

	@Override
	protected void loadParameters(TElASN1CustomTag Params)
	{
		if (FAlgorithm == 16)
			FHashAlgorithm = hashOf(Params);
	}

	@Override
	protected void copyParameters(TElAlgorithmIdentifier Source)
	{
		FHashAlgorithm = ((TElECDSAAlgorithmIdentifier) Source).FHashAlgorithm;
	}
}
