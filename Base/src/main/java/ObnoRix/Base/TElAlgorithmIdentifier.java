package ObnoRix.Base;

import java.util.Arrays;

/**
 * An AlgorithmIdentifier (RFC 5280, 4.1.1.2): the algorithm OID, the number the code uses for it
 * (SBConstants; 32767 when unknown) and its parameters. The subclasses read and write the parameters
 * of the public key and signature algorithms of certificates; others keep their encoded parameters.
 */
public class TElAlgorithmIdentifier extends TSBBaseObject
{
	protected byte[] FAlgorithmOID = new byte[0];
	protected int FAlgorithm = 32767;
	/** The encoded parameters element, empty when absent (kept for algorithms this class doesn't read). */
	protected byte[] FParameters = new byte[0];
	/** Whether the parameters are written as NULL when there are none (RSA and the hashes). */
	protected boolean FWriteNullParameters;

	public TElAlgorithmIdentifier()
	{
		super();
	}

	public int getAlgorithm()
	{
		return FAlgorithm;
	}

	/** True for the signature algorithms (a public key algorithm with a hash). */
	public boolean getIsSignatureAlgorithm()
	{
		return SBConstants.getHashAlgorithmBySigAlgorithm(FAlgorithm) != 32767;
	}

	/** The hash a signature algorithm signs with; 32767 for the others. */
	public int getSignatureHashAlgorithm()
	{
		return SBConstants.getHashAlgorithmBySigAlgorithm(FAlgorithm);
	}

	// ---- creation

	/** The identifier class for an algorithm number. */
	static TElAlgorithmIdentifier newFor(int Algorithm)
	{
		switch (Algorithm)
		{
			case 0: case 1: case 2: case 3: case 7: case 8: case 9: case 10: case 13:
			case 48: case 49: case 50: case 51: case 62: case 63: case 64: case 65: case 66: case 67: case 68: case 69:
				return new TElRSAAlgorithmIdentifier();
			case 11:
				return new TElRSAPSSAlgorithmIdentifier();
			case 12:
				return new TElRSAOAEPAlgorithmIdentifier();
			case 4: case 5: case 34: case 35: case 60: case 61: case 86: case 87:
				return new TElDSAAlgorithmIdentifier();
			case 21:
				return new TElECAlgorithmIdentifier();
			case 15: case 16: case 17: case 18: case 19: case 20: case 32: case 56: case 57: case 58: case 59:
			case 78: case 79: case 80: case 81: case 82: case 83: case 84: case 85:
				return new TElECDSAAlgorithmIdentifier();
			case 23: case 24:
				return new TElGOST3410AlgorithmIdentifier();
			case 25: case 26:
				return new TElGOST3411WithGOST3410AlgorithmIdentifier();
			default:
				return new TElAlgorithmIdentifier();
		}
	}

	/** A new identifier of the algorithm with that number, with default parameters. */
	public static <T extends TElAlgorithmIdentifier> TElAlgorithmIdentifier createByAlgorithm(
		Class<? extends TElAlgorithmIdentifier> Self, int Algorithm)
	{
		byte[] oid = SBConstants.getOIDByAlgorithm(Algorithm);
		if (oid.length == 0)
			throw new EElCertificateError("Unsupported algorithm " + Algorithm);
		TElAlgorithmIdentifier result = newFor(Algorithm);
		result.FAlgorithmOID = oid;
		result.FAlgorithm = Algorithm;
		return result;
	}

	/** A new identifier read from its SEQUENCE { OID, parameters }. */
	public static <T extends TElAlgorithmIdentifier> TElAlgorithmIdentifier createFromTag(
		Class<? extends TElAlgorithmIdentifier> Self, TElASN1ConstrainedTag Tag)
	{
		if (Tag == null || Tag.getCount() < 1 || !Tag.getField(0).checkType((byte) 6, false))
			throw new EElCertificateError("Invalid algorithm identifier");
		byte[] oid = ((TElASN1SimpleTag) Tag.getField(0)).getContent();
		TElAlgorithmIdentifier result = newFor(SBConstants.getAlgorithmByOID(oid, false));
		result.loadFromTag(Tag);
		return result;
	}

	// ---- reading and writing

	/** Reads the identifier from its SEQUENCE { OID, parameters }. */
	public void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		if (Tag.getCount() < 1 || !Tag.getField(0).checkType((byte) 6, false))
			throw new EElCertificateError("Invalid algorithm identifier");
		FAlgorithmOID = ((TElASN1SimpleTag) Tag.getField(0)).getContent();
		FAlgorithm = SBConstants.getAlgorithmByOID(FAlgorithmOID, false);
		FParameters = Tag.getCount() > 1 ? Tag.getField(1).encode() : new byte[0];
		TElASN1CustomTag params = Tag.getCount() > 1 ? Tag.getField(1) : null;
		if (params != null && params.checkType((byte) 5, false))
			params = null;
		loadParameters(params);
	}

	public void loadFromBuffer(byte[] Buffer)
	{
		TElASN1ConstrainedTag tag = new TElASN1ConstrainedTag();
		try
		{
			if (!tag.loadFromBuffer(Buffer) || tag.getCount() != 1 || !tag.getField(0).checkType((byte) 0x30, true))
				throw new EElCertificateError("Invalid algorithm identifier");
			loadFromTag((TElASN1ConstrainedTag) tag.getField(0));
		}
		finally
		{
			tag.Free();
		}
	}

	/** Reads the parameters; Params is null when they are absent or NULL. */
	protected void loadParameters(TElASN1CustomTag Params)
	{
	}

	/** The encoded parameters element; empty when the identifier has none. */
	public byte[] writeParameters()
	{
		return FParameters.length == 0 && FWriteNullParameters ? SBASN1.writeNULL() : FParameters;
	}

	/** Writes the identifier into Tag as SEQUENCE { OID, parameters }. */
	public void saveToTag(TElASN1ConstrainedTag Tag)
	{
		Tag.clear();
		Tag.setTagId((byte) 0x30);
		TElASN1SimpleTag oid = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
		oid.setTagId((byte) 6);
		oid.setContent(FAlgorithmOID);
		byte[] params = writeParameters();
		if (params != null && params.length > 0)
		{
			TElASN1SimpleTag p = (TElASN1SimpleTag) Tag.getField(Tag.addField(false));
			p.setWriteHeader(false);
			p.setContent(params);
		}
	}

	/** The DER encoding of the identifier. */
	byte[] encode()
	{
		TElASN1ConstrainedTag tag = new TElASN1ConstrainedTag();
		try
		{
			saveToTag(tag);
			return tag.encode();
		}
		finally
		{
			tag.Free();
		}
	}

	/** Writes the DER encoding to Buffer[0] when Size[0] has room for it; Size[0] gets its size either way. */
	public boolean saveToBuffer(byte[][] Buffer, int[] Size)
	{
		return TElPublicKeyMaterial.writeOut(encode(), Buffer, 0, Size);
	}

	public void assign(TElAlgorithmIdentifier Source)
	{
		FAlgorithmOID = SBUtils.cloneArray(Source.FAlgorithmOID);
		FAlgorithm = Source.FAlgorithm;
		FParameters = SBUtils.cloneArray(Source.FParameters);
		FWriteNullParameters = Source.FWriteNullParameters;
		if (getClass() == Source.getClass())
			copyParameters(Source);
	}

	/** Copies the parameters of an identifier of the same class. */
	protected void copyParameters(TElAlgorithmIdentifier Source)
	{
	}

	public TElAlgorithmIdentifier clone()
	{
		TElAlgorithmIdentifier result = newFor(FAlgorithm);
		if (result.getClass() != getClass())
			result = new TElAlgorithmIdentifier();
		result.assign(this);
		return result;
	}

	/** True when both identify the same algorithm with the same parameters. */
	public boolean equals(TElAlgorithmIdentifier Other)
	{
		return Other != null && Arrays.equals(FAlgorithmOID, Other.FAlgorithmOID)
			&& Arrays.equals(writeParameters(), Other.writeParameters());
	}

	// ---- helpers of the subclasses

	/** The hash of an AlgorithmIdentifier SEQUENCE; 32767 when Tag is not one. */
	static int hashOf(TElASN1CustomTag Tag)
	{
		if (Tag == null || !Tag.checkType((byte) 0x30, true) || ((TElASN1ConstrainedTag) Tag).getCount() < 1
			|| !((TElASN1ConstrainedTag) Tag).getField(0).checkType((byte) 6, false))
			return 32767;
		return SBConstants.getHashAlgorithmByOID(((TElASN1SimpleTag) ((TElASN1ConstrainedTag) Tag).getField(0)).getContent());
	}
}
