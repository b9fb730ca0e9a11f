/*
 * Holds the DSA domain parameters P, Q and G of an algorithm identifier as unsigned big-endian
 * bytes: loadParameters reads them from a three-INTEGER ASN.1 sequence, writeParameters writes
 * that sequence back, and copyParameters takes them from another DSA identifier.
 */
package ObnoRix.Base;

/**
 * id-dsa and the DSA signature algorithms: the domain parameters P, Q and G of a key (Dss-Parms,
 * RFC 3279), absent in signature algorithm identifiers.
 */
public class TElDSAAlgorithmIdentifier extends TElAlgorithmIdentifier
{
	protected byte[] FP = new byte[0];
	protected byte[] FQ = new byte[0];
	protected byte[] FG = new byte[0];

	public TElDSAAlgorithmIdentifier()
	{
		super();
		FAlgorithmOID = SBConstants.SB_OID_DSA.Data.clone();
		FAlgorithm = 4;
	}

	public byte[] getP()
	{
		return FP;
	}

	public void setP(byte[] Value)
	{
		FP = SBUtils.cloneArray(Value);
	}

	public byte[] getQ()
	{
		return FQ;
	}

	public void setQ(byte[] Value)
	{
		FQ = SBUtils.cloneArray(Value);
	}

	public byte[] getG()
	{
		return FG;
	}

	public void setG(byte[] Value)
	{
		FG = SBUtils.cloneArray(Value);
	}

	@Override
	protected void loadParameters(TElASN1CustomTag Params)
	{
		// Cleared first, so a null Params leaves every value empty rather than keeping earlier
		// ones.
		FParameters = new byte[0];
		FP = new byte[0];
		FQ = new byte[0];
		FG = new byte[0];
		if (Params == null)
			return;
		if (!Params.checkType((byte) 0x30, true) || ((TElASN1ConstrainedTag) Params).getCount() != 3)
			throw new EElCertificateError("Invalid DSA parameters");
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) Params;
		FP = unsigned(seq.getField(0));
		FQ = unsigned(seq.getField(1));
		FG = unsigned(seq.getField(2));
	}

	static byte[] unsigned(TElASN1CustomTag Tag)
	{
		if (!Tag.checkType((byte) 2, false))
			throw new EElCertificateError("Invalid DSA parameters");
		byte[] c = ((TElASN1SimpleTag) Tag).getContent();
		// Drops the sign byte DER puts before a set high bit; for example, content 00 80 gives 80,
		// while a lone 00 stays as it is.
		return c.length > 1 && c[0] == 0 ? java.util.Arrays.copyOfRange(c, 1, c.length) : c;
	}

	@Override
	public byte[] writeParameters()
	{
		// An empty P means there are no parameters, so nothing is written.
		if (FP.length == 0)
			return new byte[0];
		return SBASN1.writeArraySequence(new byte[][] { SBASN1.writeInteger(FP, (byte) 2), SBASN1.writeInteger(FQ, (byte) 2),
			SBASN1.writeInteger(FG, (byte) 2) });
	}

	@Override
	protected void copyParameters(TElAlgorithmIdentifier Source)
	{
		TElDSAAlgorithmIdentifier s = (TElDSAAlgorithmIdentifier) Source;
		FP = SBUtils.cloneArray(s.FP);
		FQ = SBUtils.cloneArray(s.FQ);
		FG = SBUtils.cloneArray(s.FG);
	}
}
