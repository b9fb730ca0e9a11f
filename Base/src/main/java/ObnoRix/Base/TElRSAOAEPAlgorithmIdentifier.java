/*
 * Holds the RSAES-OAEP parameters in three fields: the hash, the MGF1 hash and the label.
 * loadParameters fills them from a parsed ASN.1 parameter sequence, writeParameters passes them to
 * TElRSAKeyMaterial.writeOAEPParams for DER output, and copyParameters copies them between
 * identifiers. Both hashes start at 28929, a value writeOAEPParams leaves out of the encoding.
 */
package ObnoRix.Base;

/**
 * RSAES-OAEP (RFC 4055): the hash, the MGF1 hash and the label.
 */
public class TElRSAOAEPAlgorithmIdentifier extends TElAlgorithmIdentifier
{
	protected int FHashAlgorithm = 28929;
	protected int FMGFHashAlgorithm = 28929;
	protected String FStrLabel = "";

	public TElRSAOAEPAlgorithmIdentifier()
	{
		super();
		FAlgorithmOID = SBConstants.getOIDByAlgorithm(12);
		FAlgorithm = 12;
	}

	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	public String getStrLabel()
	{
		return FStrLabel;
	}

	@Override
	protected void loadParameters(TElASN1CustomTag Params)
	{
		FParameters = new byte[0];
		// Absent or non-sequence parameters keep the current field values.
		if (!(Params instanceof TElASN1ConstrainedTag))
			return;
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) Params;
		for (int i = 0; i < seq.getCount(); i++)
		{
			TElASN1CustomTag t = seq.getField(i);
			// inner is the first child of the explicit context tag. It is null when the tag is
			// primitive or empty, and each case checks it before use.
			TElASN1CustomTag inner = t instanceof TElASN1ConstrainedTag && ((TElASN1ConstrainedTag) t).getCount() > 0
				? ((TElASN1ConstrainedTag) t).getField(0) : null;
			// Only the low byte of the tag id is compared: 0xA0, 0xA1 and 0xA2 are the constructed
			// context tags [0], [1] and [2]. Any other tag is skipped, not rejected.
			switch (t.getTagId() & 0xFF)
			{
				case 0xA0:
					FHashAlgorithm = hashOf(inner);
					break;
				case 0xA1:
					// Only the hash at field 1 of the mask AlgorithmIdentifier is taken; the MGF
					// OID at field 0 is not compared.
					if (inner instanceof TElASN1ConstrainedTag && ((TElASN1ConstrainedTag) inner).getCount() > 1)
						FMGFHashAlgorithm = hashOf(((TElASN1ConstrainedTag) inner).getField(1));
					break;
				case 0xA2:
					// The OCTET STRING of the pSourceFunc is decoded as UTF-8, which mirrors how
					// writeOAEPParams encodes the label.
					if (inner instanceof TElASN1ConstrainedTag && ((TElASN1ConstrainedTag) inner).getCount() > 1
						&& ((TElASN1ConstrainedTag) inner).getField(1) instanceof TElASN1SimpleTag)
						FStrLabel = new String(((TElASN1SimpleTag) ((TElASN1ConstrainedTag) inner).getField(1)).getContent(),
							java.nio.charset.StandardCharsets.UTF_8);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public byte[] writeParameters()
	{
		return TElRSAKeyMaterial.writeOAEPParams(TElRSAKeyMaterial.class, FHashAlgorithm, FMGFHashAlgorithm, FStrLabel);
	}

	@Override
	protected void copyParameters(TElAlgorithmIdentifier Source)
	{
		TElRSAOAEPAlgorithmIdentifier s = (TElRSAOAEPAlgorithmIdentifier) Source;
		FHashAlgorithm = s.FHashAlgorithm;
		FMGFHashAlgorithm = s.FMGFHashAlgorithm;
		FStrLabel = s.FStrLabel;
	}
}
