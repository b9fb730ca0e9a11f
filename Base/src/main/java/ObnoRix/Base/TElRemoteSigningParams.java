package ObnoRix.Base;

/**
 * What a signer needs to know when the signature is made elsewhere (remote signing): which
 * certificate of the storage signs, and the sizes of the DSA Q prime and of the elliptic curve field
 * that the signature value depends on.
 */
public class TElRemoteSigningParams extends TSBBaseObject
{
	protected int FCertificateIndex;
	protected int FDSAQBits;
	protected int FECDSAFieldBits;
	protected boolean FExternalHashCalculation;

	public TElRemoteSigningParams()
	{
		super();
	}

	public int getCertificateIndex()
	{
		return FCertificateIndex;
	}

	public void setCertificateIndex(int Value)
	{
		FCertificateIndex = Value;
	}

	public int getDSAQBits()
	{
		return FDSAQBits;
	}

	public void setDSAQBits(int Value)
	{
		FDSAQBits = Value;
	}

	public int getECDSAFieldBits()
	{
		return FECDSAFieldBits;
	}

	public void setECDSAFieldBits(int Value)
	{
		FECDSAFieldBits = Value;
	}

	/**
	 * When set, the remote signer is given the data to sign (the signed attributes) and hashes it
	 * itself; otherwise it is given the hash.
	 */
	public boolean getExternalHashCalculation()
	{
		return FExternalHashCalculation;
	}

	public void setExternalHashCalculation(boolean Value)
	{
		FExternalHashCalculation = Value;
	}
}
