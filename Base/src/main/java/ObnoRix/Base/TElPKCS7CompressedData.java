/*
 * Holds a CMS CompressedData and converts it to and from a DER SEQUENCE of version, compression
 * algorithm and encapsulated content. The content stays compressed, since nothing here compresses
 * or decompresses it. getCompressedContent and setCompressedContent therefore deal in the stream
 * exactly as stored.
 */
package ObnoRix.Base;

/**
 * CMS CompressedData (RFC 3274): content compressed with ZLIB.
 */
public class TElPKCS7CompressedData extends TSBBaseObject
{
	protected int FVersion = 0;
	protected byte[] FCompressionAlgorithm = new byte[0];
	protected byte[] FContentType = new byte[0];
	protected byte[] FCompressedContent = new byte[0];
	protected boolean FUseUndefSize = true;

	public TElPKCS7CompressedData()
	{
		super();
		// A new object names ZLIB and PKCS#7 data. load replaces both with whatever the input
		// holds and does not check the algorithm.
		FCompressionAlgorithm = TByteArrayConst.assign(SBPKCS7.SB_OID_ZLIB_COMPRESS);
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

	public byte[] getCompressionAlgorithm()
	{
		return FCompressionAlgorithm;
	}

	public byte[] getContentType()
	{
		return FContentType;
	}

	public void setContentType(byte[] Value)
	{
		FContentType = Value == null ? new byte[0] : Value.clone();
	}

	/** The content as it is compressed (a ZLIB stream). */
	public byte[] getCompressedContent()
	{
		return FCompressedContent;
	}

	public void setCompressedContent(byte[] Value)
	{
		FCompressedContent = Value == null ? new byte[0] : Value.clone();
	}

	void setUseUndefSize(boolean Value)
	{
		FUseUndefSize = Value;
	}

	byte[] encode()
	{
		boolean u = FUseUndefSize;
		// The algorithm is written without parameters. FUseUndefSize chooses the length form for
		// both the outer SEQUENCE and the content.
		return SBPKCS7Utils.constructed(0x30, u, SBASN1.writeInteger(FVersion, (byte)2),
			SBPKCS7.encodeAlgorithm(FCompressionAlgorithm, null, false),
			SBPKCS7.encodeEncapContent(FContentType, FCompressedContent, u));
	}

	int load(byte[] Source, TElASN1CustomTag Tag)
	{
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		// Exactly three fields are accepted, as there is no optional part to skip.
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() != 3))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_COMPRESSED_DATA;
		FVersion = SBPKCS7Utils.readInteger(seq.getField(0));
		byte[][] alg = new byte[1][];
		byte[][] par = new byte[1][];
		if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(1), alg, par, false) != 0)
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_COMPRESSED_DATA;
		FCompressionAlgorithm = alg[0];
		byte[][] type = new byte[1][];
		byte[][] content = new byte[1][];
		if (!SBPKCS7.loadEncapContent(Source, seq.getField(2), type, content))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_COMPRESSED_DATA;
		FContentType = type[0];
		FCompressedContent = content[0];
		return 0;
	}
}
