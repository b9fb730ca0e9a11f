/*
 * Holds the RSASSA-PSS parameters and reports itself as a signature algorithm whose signature hash
 * is the PSS hash. Both directions go through TElRSAKeyMaterial: loadParameters re-encodes the
 * parsed tag and hands it to readPSSParams, and writeParameters calls writePSSParams. Decoding and
 * encoding therefore share one set of defaults.
 */
package ObnoRix.Base;

/**
 * RSASSA-PSS (RFC 4055): the hash, the salt size, the MGF1 hash and the trailer field.
 */
public class TElRSAPSSAlgorithmIdentifier extends TElAlgorithmIdentifier
{
	/**
	 * These starting values, 28929, 20, 28929 and 1, match what readPSSParams fills in for absent
	 * fields and what writePSSParams omits.
	 */
	protected int FHashAlgorithm = 28929;
	protected int FSaltSize = 20;
	protected int FMGFHashAlgorithm = 28929;
	protected int FTrailerField = 1;

	public TElRSAPSSAlgorithmIdentifier()
	{
		super();
		FAlgorithmOID = SBConstants.SB_OID_RSAPSS.Data.clone();
		FAlgorithm = 11;
	}

	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	public int getSaltSize()
	{
		return FSaltSize;
	}

	public void setSaltSize(int Value)
	{
		FSaltSize = Value;
	}

	public int getMGFHashAlgorithm()
	{
		return FMGFHashAlgorithm;
	}

	public void setMGFHashAlgorithm(int Value)
	{
		FMGFHashAlgorithm = Value;
	}

	public int getTrailerField()
	{
		return FTrailerField;
	}

	public void setTrailerField(int Value)
	{
		FTrailerField = Value;
	}

	@Override
	public boolean getIsSignatureAlgorithm()
	{
		return true;
	}

	@Override
	public int getSignatureHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	@Override
	protected void loadParameters(TElASN1CustomTag Params)
	{
		FParameters = new byte[0];
		if (Params == null)
			return;
		// The tag is turned back into DER because readPSSParams parses bytes; an ASN.1 NULL there
		// yields the defaults.
		byte[] p = Params.encode();
		TSBInteger hash = new TSBInteger(), salt = new TSBInteger(), mgf = new TSBInteger(),
			mgfHash = new TSBInteger(), trailer = new TSBInteger();
		// readPSSParams returns false for an unknown tag, a mask other than MGF1, an unknown hash
		// or malformed DER. No field is assigned before this check succeeds, so a failure leaves
		// the old values in place.
		if (!TElRSAKeyMaterial.readPSSParams(TElRSAKeyMaterial.class, p, 0, p.length, hash, salt, mgf, mgfHash, trailer))
			throw new EElCertificateError("Invalid RSASSA-PSS parameters");
		FHashAlgorithm = hash.value;
		FSaltSize = salt.value;
		// mgf.value, the mask kind, is not stored; only MGF1 gets past readPSSParams, so its hash
		// is all that varies.
		FMGFHashAlgorithm = mgfHash.value;
		FTrailerField = trailer.value;
	}

	@Override
	public byte[] writeParameters()
	{
		return TElRSAKeyMaterial.writePSSParams(TElRSAKeyMaterial.class, FHashAlgorithm, FSaltSize, FMGFHashAlgorithm,
			FTrailerField);
	}

	@Override
	protected void copyParameters(TElAlgorithmIdentifier Source)
	{
		TElRSAPSSAlgorithmIdentifier s = (TElRSAPSSAlgorithmIdentifier) Source;
		FHashAlgorithm = s.FHashAlgorithm;
		FSaltSize = s.FSaltSize;
		FMGFHashAlgorithm = s.FMGFHashAlgorithm;
		FTrailerField = s.FTrailerField;
	}
}
