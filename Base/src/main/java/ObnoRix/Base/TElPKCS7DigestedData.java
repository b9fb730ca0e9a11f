/*
 * Holds one DigestedData structure and converts it to and from ASN.1. encode writes the version,
 * the digest algorithm identifier, the encapsulated content and the digest as one SEQUENCE, and
 * load fills the same fields back from a parsed tag tree. Setters copy their arrays and turn null
 * into an empty array, while getters return the stored arrays themselves. The undefined-size flag
 * is set by the enclosing message before encoding, and it applies to both the outer SEQUENCE and
 * the encapsulated content.
 */
package ObnoRix.Base;

/**
 * CMS DigestedData (RFC 5652, 7): content with its digest.
 */
public class TElPKCS7DigestedData extends TSBBaseObject
{
	protected int FVersion = 0;
	protected byte[] FDigestAlgorithm = new byte[0];
	protected byte[] FDigestAlgorithmParams = new byte[0];
	protected byte[] FContentType = new byte[0];
	protected byte[] FContent = new byte[0];
	protected byte[] FDigest = new byte[0];
	protected boolean FUseUndefSize = true;

	public TElPKCS7DigestedData()
	{
		super();
		// The content type defaults to the data OID, so a new object encodes plain data content
		// without any further setup.
		FContentType = TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA);
	}

	public int getVersion()
	{
		return FVersion;
	}

	public void setVersion(int Value)
	{
		FVersion = Value;
	}

	public byte[] getDigestAlgorithm()
	{
		return FDigestAlgorithm;
	}

	public void setDigestAlgorithm(byte[] Value)
	{
		FDigestAlgorithm = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getDigestAlgorithmParams()
	{
		return FDigestAlgorithmParams;
	}

	public void setDigestAlgorithmParams(byte[] Value)
	{
		FDigestAlgorithmParams = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getContentType()
	{
		return FContentType;
	}

	public void setContentType(byte[] Value)
	{
		FContentType = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getContent()
	{
		return FContent;
	}

	public void setContent(byte[] Value)
	{
		FContent = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getDigest()
	{
		return FDigest;
	}

	void setUseUndefSize(boolean Value)
	{
		FUseUndefSize = Value;
	}

	byte[] encode()
	{
		boolean u = FUseUndefSize;
		// The field order here matches what load expects: integer, algorithm identifier,
		// encapsulated content, then octet string.
		return SBPKCS7Utils.constructed(0x30, u, SBASN1.writeInteger(FVersion, (byte)2),
			SBPKCS7.encodeAlgorithm(FDigestAlgorithm, FDigestAlgorithmParams, true),
			SBPKCS7.encodeEncapContent(FContentType, FContent, u),
			SBASN1.writeOctetString(FDigest));
	}

	int load(byte[] Source, TElASN1CustomTag Tag)
	{
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		// Exactly four elements are accepted. Any other count, or a tag that is not a SEQUENCE,
		// returns the DigestedData error code before any field changes.
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() != 4))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_DIGESTED_DATA;
		FVersion = SBPKCS7Utils.readInteger(seq.getField(0));
		byte[][] alg = new byte[1][];
		byte[][] par = new byte[1][];
		// processAlgorithmIdentifier reports its result through one-element arrays, and a non-zero
		// result stops the load. FVersion, which was assigned just above, keeps its new value on
		// that failure.
		if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(1), alg, par, false) != 0)
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_DIGESTED_DATA;
		FDigestAlgorithm = alg[0];
		FDigestAlgorithmParams = par[0];
		byte[][] type = new byte[1][];
		byte[][] content = new byte[1][];
		if (!SBPKCS7.loadEncapContent(Source, seq.getField(2), type, content))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_DIGESTED_DATA;
		FContentType = type[0];
		FContent = content[0];
		// A null result from octets ends the load with the error code and leaves the previous
		// digest in place, although the content fields have already been replaced.
		byte[] d = SBPKCS7Utils.octets(seq.getField(3));
		if (d == null)
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_DIGESTED_DATA;
		FDigest = d;
		return 0;
	}
}
