/*
 * Keeps three parameter-set OIDs as raw content bytes, read from and written to a SEQUENCE of OIDs
 * in the identifier's parameters. loadParameters takes the first three fields and stores an empty
 * array for any field that is missing or not an OID. writeParameters writes nothing when there is
 * no public key set, and leaves out the encryption set when it is empty. The getters return the
 * stored arrays themselves, not copies.
 */
package ObnoRix.Base;

/**
 * The GOST R 34.10 public key algorithms (RFC 4491): the public key, digest and encryption parameter
 * sets.
 */
public class TElGOST3410AlgorithmIdentifier extends TElAlgorithmIdentifier
{
	protected byte[] FPublicKeyParamSet = new byte[0];
	protected byte[] FDigestParamSet = new byte[0];
	protected byte[] FEncryptionParamSet = new byte[0];

	public TElGOST3410AlgorithmIdentifier()
	{
		super();
		FAlgorithmOID = SBConstants.SB_OID_GOST_R3410_2001.Data.clone();
		FAlgorithm = 24;
	}

	public byte[] getPublicKeyParamSet()
	{
		return FPublicKeyParamSet;
	}

	public void setPublicKeyParamSet(byte[] Value)
	{
		FPublicKeyParamSet = SBUtils.cloneArray(Value);
	}

	public byte[] getDigestParamSet()
	{
		return FDigestParamSet;
	}

	public void setDigestParamSet(byte[] Value)
	{
		FDigestParamSet = SBUtils.cloneArray(Value);
	}

	public byte[] getEncryptionParamSet()
	{
		return FEncryptionParamSet;
	}

	public void setEncryptionParamSet(byte[] Value)
	{
		FEncryptionParamSet = SBUtils.cloneArray(Value);
	}

	@Override
	protected void loadParameters(TElASN1CustomTag Params)
	{
		// The raw parameters are not kept; only the three sets below are.
		FParameters = new byte[0];
		if (!(Params instanceof TElASN1ConstrainedTag))
			return;
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) Params;
		byte[][] sets = new byte[3][];
		// For example, a SEQUENCE of two OIDs leaves the encryption set empty.
		for (int i = 0; i < 3; i++)
			sets[i] = i < seq.getCount() && seq.getField(i).checkType((byte) 6, false)
				? ((TElASN1SimpleTag) seq.getField(i)).getContent() : new byte[0];
		FPublicKeyParamSet = sets[0];
		FDigestParamSet = sets[1];
		FEncryptionParamSet = sets[2];
	}

	@Override
	public byte[] writeParameters()
	{
		// An empty public key set gives empty parameters, even when the other sets are filled.
		if (FPublicKeyParamSet.length == 0)
			return new byte[0];
		return SBASN1.writeArraySequence(FEncryptionParamSet.length == 0
			? new byte[][] { SBASN1.writeOID(FPublicKeyParamSet), SBASN1.writeOID(FDigestParamSet) }
			: new byte[][] { SBASN1.writeOID(FPublicKeyParamSet), SBASN1.writeOID(FDigestParamSet),
				SBASN1.writeOID(FEncryptionParamSet) });
	}

	@Override
	protected void copyParameters(TElAlgorithmIdentifier Source)
	{
		// The cast assumes Source is also a GOST R 34.10 identifier.
		TElGOST3410AlgorithmIdentifier s = (TElGOST3410AlgorithmIdentifier) Source;
		FPublicKeyParamSet = SBUtils.cloneArray(s.FPublicKeyParamSet);
		FDigestParamSet = SBUtils.cloneArray(s.FDigestParamSet);
		FEncryptionParamSet = SBUtils.cloneArray(s.FEncryptionParamSet);
	}
}
