package ObnoRix.Base;

/**
 * rsaEncryption and the PKCS#1 v1.5 signature algorithms (md5WithRSAEncryption, sha256WithRSAEncryption
 * ...): NULL parameters; HashAlgorithm is the signature's hash (32767 for the key algorithm).
 */
public class TElRSAAlgorithmIdentifier extends TElAlgorithmIdentifier
{
	public TElRSAAlgorithmIdentifier()
	{
		super();
		FAlgorithmOID = SBConstants.SB_OID_RSAENCRYPTION.Data.clone();
		FAlgorithm = 0;
		FWriteNullParameters = true;
	}

	public int getHashAlgorithm()
	{
		return getSignatureHashAlgorithm();
	}

	@Override
	protected void loadParameters(TElASN1CustomTag Params)
	{
		FParameters = new byte[0];
	}
}
