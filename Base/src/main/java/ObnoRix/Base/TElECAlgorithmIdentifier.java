/*
 * Keeps an EC key's curve: an OBJECT IDENTIFIER parameter is held as its content bytes and
 * rewritten with writeOID, while any other parameters fall back to the encoded FParameters.
 */
package ObnoRix.Base;

/**
 * id-ecPublicKey (RFC 5480): the named curve of the key; explicit curve parameters are kept encoded.
 */
public class TElECAlgorithmIdentifier extends TElAlgorithmIdentifier
{
	protected byte[] FCurveOID = new byte[0];

	public TElECAlgorithmIdentifier()
	{
		super();
		FAlgorithmOID = SBConstants.getOIDByAlgorithm(21);
		FAlgorithm = 21;
	}

	public byte[] getCurveOID()
	{
		return FCurveOID;
	}

	public void setCurveOID(byte[] Value)
	{
		FCurveOID = SBUtils.cloneArray(Value);
		FParameters = new byte[0];
	}

	@Override
	protected void loadParameters(TElASN1CustomTag Params)
	{
		FCurveOID = new byte[0];
		// Tag 6 is OBJECT IDENTIFIER; any other parameter leaves FCurveOID empty.
		if (Params != null && Params.checkType((byte) 6, false))
		{
			FCurveOID = ((TElASN1SimpleTag) Params).getContent();
			FParameters = new byte[0];
		}
	}

	@Override
	public byte[] writeParameters()
	{
		// An empty OID means the encoded FParameters are returned instead.
		if (FCurveOID.length > 0)
			return SBASN1.writeOID(FCurveOID);
		return FParameters;
	}

	@Override
	protected void copyParameters(TElAlgorithmIdentifier Source)
	{
		FCurveOID = SBUtils.cloneArray(((TElECAlgorithmIdentifier) Source).FCurveOID);
	}
}
