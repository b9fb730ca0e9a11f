/*
 * Wraps one of several content structures in a ContentInfo and picks which owned sub-object to
 * encode or fill by the ordinal of the content type. Encoding looks up the type OID in TYPE_OIDS
 * by ordinal, or uses the custom OID for ordinals past the table, and places the encoded content
 * inside a [0] wrapper. Loading works the other way round: it sets the content type from the OID,
 * then dispatches to loadContent. Every sub-object lives as long as the message and is freed in
 * Destroy. The undefined-size and implicit-content flags are pushed into the sub-objects when set,
 * and again just before each encode.
 */
package ObnoRix.Base;

/**
 * A PKCS#7/CMS message: a ContentInfo (RFC 5652, 3) holding data, SignedData, EnvelopedData,
 * SignedAndEnvelopedData, DigestedData, EncryptedData, AuthenticatedData, CompressedData or content
 * of another type.
 */
public class TElPKCS7Message extends TSBBaseObject
{
	/**
	 * Defaults to plain data, so a new message that only has setData called on it encodes a data
	 * ContentInfo.
	 */
	protected TSBPKCS7ContentType FContentType = TSBPKCS7ContentType.ctData;
	protected byte[] FCustomContentType = new byte[0];
	protected byte[] FData = new byte[0];
	protected TElPKCS7SignedData FSignedData = new TElPKCS7SignedData();
	protected TElPKCS7EnvelopedData FEnvelopedData = new TElPKCS7EnvelopedData();
	protected TElPKCS7SignedAndEnvelopedData FSignedAndEnvelopedData = new TElPKCS7SignedAndEnvelopedData();
	protected TElPKCS7DigestedData FDigestedData = new TElPKCS7DigestedData();
	protected TElPKCS7EncryptedData FEncryptedData = new TElPKCS7EncryptedData();
	protected TElPKCS7AuthenticatedData FAuthenticatedData = new TElPKCS7AuthenticatedData();
	protected TElPKCS7CompressedData FCompressedData = new TElPKCS7CompressedData();
	protected boolean FUseUndefSize = true;
	protected boolean FUseImplicitContent = false;
	protected boolean FNoOuterContentInfo = false;

	public TElPKCS7Message()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		FSignedData.Free();
		FEnvelopedData.Free();
		FSignedAndEnvelopedData.Free();
		FDigestedData.Free();
		FEncryptedData.Free();
		FAuthenticatedData.Free();
		FCompressedData.Free();
		super.Destroy();
	}

	public TSBPKCS7ContentType getContentType()
	{
		return FContentType;
	}

	public void setContentType(TSBPKCS7ContentType Value)
	{
		FContentType = Value;
	}

	/** The content type OID of a ctUnknown message. */
	public byte[] getCustomContentType()
	{
		return FCustomContentType;
	}

	public void setCustomContentType(byte[] Value)
	{
		FCustomContentType = Value == null ? new byte[0] : Value.clone();
	}

	/** The data of a ctData message; the encoded content of a message of another type (ctUnknown). */
	public byte[] getData()
	{
		return FData;
	}

	public void setData(byte[] Value)
	{
		FData = Value == null ? new byte[0] : Value.clone();
	}

	public TElPKCS7SignedData getSignedData()
	{
		return FSignedData;
	}

	public TElPKCS7EnvelopedData getEnvelopedData()
	{
		return FEnvelopedData;
	}

	public TElPKCS7EncryptedData getEncryptedData()
	{
		return FEncryptedData;
	}

	public TElPKCS7AuthenticatedData getAuthenticatedData()
	{
		return FAuthenticatedData;
	}

	public TElPKCS7CompressedData getCompressedData()
	{
		return FCompressedData;
	}

	public boolean getUseUndefSize()
	{
		return FUseUndefSize;
	}

	/** Writes constructed elements with indefinite lengths (BER), as streaming writers do. */
	public void setUseUndefSize(boolean Value)
	{
		FUseUndefSize = Value;
		FSignedData.setUseUndefSize(Value);
		FEnvelopedData.setUseUndefSize(Value);
		FSignedAndEnvelopedData.setUseUndefSize(Value);
		FDigestedData.setUseUndefSize(Value);
		FEncryptedData.setUseUndefSize(Value);
		FAuthenticatedData.setUseUndefSize(Value);
		FCompressedData.setUseUndefSize(Value);
	}

	/** Writes the signed content as it is (already ASN.1) instead of within an OCTET STRING. */
	public void setUseImplicitContent(boolean Value)
	{
		FUseImplicitContent = Value;
		FSignedData.setUseImplicitContent(Value);
	}

	/** Reads and writes the content structure itself (of the set content type) without the ContentInfo. */
	public void setNoOuterContentInfo(boolean Value)
	{
		FNoOuterContentInfo = Value;
	}

	/**
	 * Entry i is the OID for the content type whose ordinal is i. Both encode and loadFromBuffer
	 * rely on this pairing, so the order of the entries must follow the enum.
	 */
	static final String[] TYPE_OIDS = {"1.2.840.113549.1.7.1", "1.2.840.113549.1.7.2", "1.2.840.113549.1.7.3",
		"1.2.840.113549.1.7.4", "1.2.840.113549.1.7.5", "1.2.840.113549.1.7.6", "1.2.840.113549.1.9.16.1.2",
		"1.2.840.113549.1.9.16.1.9", "1.2.840.113549.1.9.16.1.31"};

	/** The content of the message (the element that [0] of the ContentInfo holds). */
	byte[] encodeContent()
	{
		// The case numbers are enum ordinals. Each case reapplies the message's current flags, so
		// they override anything set directly on the sub-object in the meantime.
		switch (FContentType.fpcOrdinal())
		{
			case 0:
				return SBPKCS7Utils.octetsContent(FData, false);
			case 1:
				FSignedData.setUseUndefSize(FUseUndefSize);
				FSignedData.setUseImplicitContent(FUseImplicitContent);
				return FSignedData.encode();
			case 2:
				FEnvelopedData.setUseUndefSize(FUseUndefSize);
				return FEnvelopedData.encode();
			case 3:
				FSignedAndEnvelopedData.setUseUndefSize(FUseUndefSize);
				return FSignedAndEnvelopedData.encode();
			case 4:
				FDigestedData.setUseUndefSize(FUseUndefSize);
				return FDigestedData.encode();
			case 5:
				FEncryptedData.setUseUndefSize(FUseUndefSize);
				return FEncryptedData.encode();
			case 6:
				FAuthenticatedData.setUseUndefSize(FUseUndefSize);
				return FAuthenticatedData.encode();
			case 7:
				FCompressedData.setUseUndefSize(FUseUndefSize);
				return FCompressedData.encode();
			// Types without a case write FData unchanged, so for these types FData must already
			// hold a complete encoding.
			default:
				return FData;
		}
	}

	byte[] encode()
	{
		byte[] content = encodeContent();
		if (FNoOuterContentInfo)
			return content;
		// Ordinals below the table length take the fixed OID. Any other ordinal uses
		// FCustomContentType, which loadFromBuffer fills from every message it reads.
		byte[] oid = FContentType.fpcOrdinal() < TYPE_OIDS.length ? SBStrUtils.strToOID(TYPE_OIDS[FContentType.fpcOrdinal()]) : FCustomContentType;
		boolean u = FUseUndefSize;
		return SBPKCS7Utils.constructed(0x30, u, SBASN1.writeOID(oid), SBPKCS7Utils.constructed(0xA0, u, content));
	}

	/**
	 * Reads a message from Buffer. Returns 0, or an SB_PKCS7_ERROR_* code.
	 */
	public int loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		if ((Buffer == null) || (Size <= 0))
			return SBPKCS7.SB_PKCS7_ERROR_NO_DATA;
		// Works on a copy of just the given range, and this copy is the Source passed to the
		// sub-objects' load methods.
		byte[] src = java.util.Arrays.copyOfRange(Buffer, StartIndex, StartIndex + Size);
		TElASN1ConstrainedTag root = TElASN1ConstrainedTag.createInstance();
		try
		{
			// A negative result means the bytes did not parse as one ASN.1 element.
			if (root.loadFromBufferSingle(src) < 0)
				return SBPKCS7.SB_PKCS7_ERROR_INVALID_ASN_DATA;
			// Without an outer ContentInfo the content type must be set beforehand, because the
			// root element goes straight to loadContent under the current type.
			if (FNoOuterContentInfo)
				return loadContent(src, root.getField(0));
			if (!SBPKCS7Utils.isSeq(root.getField(0)))
				return SBPKCS7.SB_PKCS7_ERROR_INVALID_ASN_DATA;
			TElASN1ConstrainedTag ci = (TElASN1ConstrainedTag)root.getField(0);
			if ((ci.getCount() < 1) || !ci.getField(0).checkType((byte)6, false))
				return SBPKCS7.SB_PKCS7_ERROR_INVALID_CONTENT_INFO;
			byte[] oid = SBPKCS7Utils.content(ci.getField(0));
			FContentType = TSBPKCS7ContentType.ctUnknown;
			// There is no break, so the last matching entry wins, and an OID that matches no entry
			// leaves the type as ctUnknown.
			for (int i = 0; i < TYPE_OIDS.length; i++)
				if (java.util.Arrays.equals(oid, SBStrUtils.strToOID(TYPE_OIDS[i])))
					FContentType = TSBPKCS7ContentType.values()[i];
			FCustomContentType = oid.clone();
			// A ContentInfo without content is accepted only for data, which gives an empty FData.
			// Any other type reports no data.
			if (ci.getCount() < 2)
			{
				FData = new byte[0];
				return FContentType == TSBPKCS7ContentType.ctData ? 0 : SBPKCS7.SB_PKCS7_ERROR_NO_DATA;
			}
			TElASN1ConstrainedTag explicit = SBPKCS7Utils.cons(ci.getField(1));
			// The content must sit in a single 0xA0 wrapper. Any other tag or element count
			// returns the content-info error.
			if ((explicit == null) || ((explicit.getTagId() & 0xFF) != 0xA0) || (explicit.getCount() != 1))
				return SBPKCS7.SB_PKCS7_ERROR_INVALID_CONTENT_INFO;
			return loadContent(src, explicit.getField(0));
		}
		catch (IndexOutOfBoundsException | ClassCastException e)
		{
			// Casts and field indexes in the walk above are not checked one by one, so any such
			// failure becomes the ASN.1 data error here.
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_ASN_DATA;
		}
		finally
		{
			// root is freed on every path, including the early returns inside the try block.
			root.Free();
		}
	}

	int loadContent(byte[] Source, TElASN1CustomTag Tag)
	{
		switch (FContentType.fpcOrdinal())
		{
			case 0:
			{
				byte[] d = SBPKCS7Utils.octets(Tag);
				if (d == null)
					return SBPKCS7.SB_PKCS7_ERROR_INVALID_DATA;
				FData = d;
				return 0;
			}
			case 1:
				return FSignedData.load(Source, Tag);
			case 2:
				return FEnvelopedData.load(Source, Tag);
			case 3:
				return FSignedAndEnvelopedData.load(Source, Tag);
			case 4:
				return FDigestedData.load(Source, Tag);
			case 5:
				return FEncryptedData.load(Source, Tag);
			case 6:
				return FAuthenticatedData.load(Source, Tag);
			case 7:
				return FCompressedData.load(Source, Tag);
			default:
				// Unknown types keep the full raw encoding of the content element in FData, and
				// encode writes it back unchanged.
				FData = SBPKCS7Utils.raw(Source, Tag);
				return 0;
		}
	}

	public int loadFromBuffer(byte[] Buffer)
	{
		// A null buffer reaches the main overload with size 0 and returns the no-data code.
		return loadFromBuffer(Buffer, 0, Buffer == null ? 0 : Buffer.length);
	}

	/** Reads a message from Count bytes of Stream (the rest of it when Count is 0). */
	public int loadFromStream(TElStream Stream, int Count)
	{
		// With Count 0 the rest of the stream from its current position is read. A negative
		// computed count becomes an empty buffer.
		long count = Count == 0 ? Stream.getLength() - Stream.getPosition() : Count;
		byte[] buf = new byte[(int)Math.max(count, 0)];
		int done = 0;
		while (done < buf.length)
		{
			int r = Stream.read(buf, done, buf.length - done);
			// Reading stops at the first call that returns zero or less. Only the bytes actually
			// read are parsed, so a short stream gives a truncated buffer rather than an
			// exception.
			if (r <= 0)
				break;
			done += r;
		}
		return loadFromBuffer(buf, 0, done);
	}

	/**
	 * Writes the message to Buffer when Size has room for it; Size gets the size of the message
	 * either way.
	 */
	public boolean saveToBuffer(byte[] Buffer, TSBInteger Size)
	{
		// The message is encoded afresh on every save call, so changes made since loading are
		// written out.
		return TElPublicKeyMaterial.writeOut(encode(), Buffer, 0, Size);
	}

	public boolean saveToBuffer(byte[][] Buffer, int[] Size)
	{
		return TElPublicKeyMaterial.writeOut(encode(), Buffer, 0, Size);
	}

	public void saveToStream(TElStream Stream)
	{
		byte[] data = encode();
		Stream.write(data, 0, data.length);
	}
}
