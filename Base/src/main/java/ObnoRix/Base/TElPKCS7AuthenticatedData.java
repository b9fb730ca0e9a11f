/*
 * Holds the fields of a CMS AuthenticatedData and converts them to and from DER. load walks the
 * parsed SEQUENCE field by field and steps past each optional tagged part only when its tag is
 * present. It keeps the received authenticated attributes as raw bytes, so the MAC input stays
 * byte-exact. encode writes the fields back in the same order. No MAC is computed or checked here;
 * the object only holds the MAC, the algorithms and the attribute encoding that a caller works
 * with.
 */
package ObnoRix.Base;

/**
 * CMS AuthenticatedData (RFC 5652, 9.1): content with a MAC whose key is sent to the recipients
 * (key transport), optionally over authenticated attributes that hold the content digest.
 */
public class TElPKCS7AuthenticatedData extends TSBBaseObject
{
	protected int FVersion = 0;
	protected TElMemoryCertStorage FOriginatorCerts = new TElMemoryCertStorage();
	protected final java.util.ArrayList<TElPKCS7Recipient> FRecipients = new java.util.ArrayList<TElPKCS7Recipient>();
	protected byte[] FMacAlgorithm = new byte[0];
	protected byte[] FMacAlgorithmParams = new byte[0];
	protected byte[] FDigestAlgorithm = new byte[0];
	protected byte[] FDigestAlgorithmParams = new byte[0];
	protected byte[] FContentType = new byte[0];
	protected TElASN1DataSource FDataSource = new TElASN1DataSource();
	protected TElPKCS7Attributes FAuthenticatedAttributes = new TElPKCS7Attributes();
	protected TElPKCS7Attributes FUnauthenticatedAttributes = new TElPKCS7Attributes();
	/**
	 * Cached SET OF encoding of the authenticated attributes. Once load or
	 * recalculateAuthenticatedAttributes sets it, it is reused, so later edits to
	 * FAuthenticatedAttributes need a call to recalculateAuthenticatedAttributes.
	 */
	protected byte[] FAuthenticatedAttributesPlain = new byte[0];
	protected byte[] FMac = new byte[0];
	/**
	 * Passed to constructed and encodeEncapContent to choose the length form that encode writes.
	 */
	protected boolean FUseUndefSize = true;

	public TElPKCS7AuthenticatedData()
	{
		super();
		FContentType = TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA);
		FDataSource.init(new byte[0]);
	}

	@Override
	public void Destroy()
	{
		clearRecipients();
		FOriginatorCerts.Free();
		FDataSource.Free();
		FAuthenticatedAttributes.Free();
		FUnauthenticatedAttributes.Free();
		super.Destroy();
	}

	void clearRecipients()
	{
		for (TElPKCS7Recipient r : FRecipients)
			r.Free();
		FRecipients.clear();
	}

	public int getVersion()
	{
		return FVersion;
	}

	public void setVersion(int Value)
	{
		FVersion = Value;
	}

	public TElMemoryCertStorage getOriginatorCerts()
	{
		return FOriginatorCerts;
	}

	public int addRecipient()
	{
		FRecipients.add(new TElPKCS7Recipient());
		return FRecipients.size() - 1;
	}

	public boolean removeRecipient(int Index)
	{
		// An out-of-range index gives false here, while getRecipient lets the list throw.
		if ((Index < 0) || (Index >= FRecipients.size()))
			return false;
		FRecipients.remove(Index).Free();
		return true;
	}

	public TElPKCS7Recipient getRecipient(int Index)
	{
		return FRecipients.get(Index);
	}

	public int getRecipientCount()
	{
		return FRecipients.size();
	}

	/**
	 * Getters return the held arrays, so writing into one changes this object. Setters store a
	 * copy of their argument, and null gives an empty array.
	 */
	public byte[] getMacAlgorithm()
	{
		return FMacAlgorithm;
	}

	public void setMacAlgorithm(byte[] Value)
	{
		FMacAlgorithm = Value == null ? new byte[0] : Value.clone();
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
		return SBPKCS7.readAll(FDataSource);
	}

	public void setContent(byte[] Value)
	{
		FDataSource.init(Value == null ? new byte[0] : Value.clone());
	}

	public TElASN1DataSource getDataSource()
	{
		return FDataSource;
	}

	public TElPKCS7Attributes getAuthenticatedAttributes()
	{
		return FAuthenticatedAttributes;
	}

	public TElPKCS7Attributes getUnauthenticatedAttributes()
	{
		return FUnauthenticatedAttributes;
	}

	/** The authenticated attributes encoded as the MAC covers them (a SET OF Attribute). */
	public byte[] getAuthenticatedAttributesPlain()
	{
		// An empty cache with attributes present means the encoding was never built, so it is
		// built now.
		if ((FAuthenticatedAttributesPlain.length == 0) && (FAuthenticatedAttributes.getCount() > 0))
			recalculateAuthenticatedAttributes();
		return FAuthenticatedAttributesPlain;
	}

	public void recalculateAuthenticatedAttributes()
	{
		FAuthenticatedAttributesPlain = FAuthenticatedAttributes.getCount() > 0 ? FAuthenticatedAttributes.encode(0x31) : new byte[0];
	}

	public byte[] getMac()
	{
		return FMac;
	}

	public void setMac(byte[] Value)
	{
		FMac = Value == null ? new byte[0] : Value.clone();
	}

	void setUseUndefSize(boolean Value)
	{
		FUseUndefSize = Value;
	}

	byte[] encode()
	{
		boolean u = FUseUndefSize;
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		items.add(SBASN1.writeInteger(FVersion, (byte)2));
		// originatorInfo is written only when there are certificates: an implicit [0] that holds
		// the certificates in its own [0].
		if (FOriginatorCerts.getCount() > 0)
			items.add(SBPKCS7Utils.tlv(0xA0, SBPKCS7Utils.tlv(0xA0, SBPKCS7.encodeCertificates(FOriginatorCerts))));
		items.add(SBPKCS7.encodeRecipients(FRecipients));
		items.add(SBPKCS7.encodeAlgorithm(FMacAlgorithm, FMacAlgorithmParams, false));
		if (FDigestAlgorithm.length > 0)
		{
			// The digest AlgorithmIdentifier is re-tagged as implicit [1] by overwriting its first
			// byte, so 0x30 becomes 0xA1.
			byte[] d = SBPKCS7.encodeAlgorithm(FDigestAlgorithm, FDigestAlgorithmParams, true);
			d[0] = (byte)0xA1;
			items.add(d);
		}
		items.add(SBPKCS7.encodeEncapContent(FContentType, getContent(), u));
		if (FAuthenticatedAttributes.getCount() > 0)
		{
			// The clone keeps the cached SET OF (tag 0x31) intact while the copy is re-tagged as
			// implicit [2] (0xA2).
			byte[] a = getAuthenticatedAttributesPlain().clone();
			a[0] = (byte)0xA2;
			items.add(a);
		}
		items.add(SBASN1.writeOctetString(FMac));
		if (FUnauthenticatedAttributes.getCount() > 0)
			items.add(FUnauthenticatedAttributes.encode(0xA3));
		return SBPKCS7Utils.constructed(0x30, u, items.toArray(new byte[0][]));
	}

	int load(byte[] Source, TElASN1CustomTag Tag)
	{
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() < 5))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_AUTHENTICATED_DATA;
		// Recipients, certificates, attributes and the digest algorithm are dropped first, so
		// optional parts absent from this input do not survive from an earlier load.
		clearRecipients();
		FOriginatorCerts.clear();
		FAuthenticatedAttributes.clear();
		FUnauthenticatedAttributes.clear();
		FAuthenticatedAttributesPlain = new byte[0];
		FDigestAlgorithm = new byte[0];
		FDigestAlgorithmParams = new byte[0];
		FVersion = SBPKCS7Utils.readInteger(seq.getField(0));
		// idx moves past each field as it is read. With originatorInfo and a digest algorithm
		// present, the fields run 0 version, 1 [0], 2 recipients, 3 MAC algorithm, 4 [1], 5
		// content, 6 [2], 7 MAC.
		int idx = 1;
		if ((seq.getField(idx).getTagId() & 0xFF) == 0xA0)
		{
			SBPKCS7.loadCertificates(Source, SBPKCS7.findImplicit(seq.getField(idx), 0), FOriginatorCerts);
			idx++;
		}
		int r = SBPKCS7.loadRecipients(seq.getField(idx++), FRecipients);
		if (r != 0)
			return r;
		byte[][] alg = new byte[1][];
		byte[][] par = new byte[1][];
		if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(idx++), alg, par, false) != 0)
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_AUTHENTICATED_DATA;
		FMacAlgorithm = alg[0];
		FMacAlgorithmParams = par[0];
		if ((idx < seq.getCount()) && ((seq.getField(idx).getTagId() & 0xFF) == 0xA1))
		{
			if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(idx++), alg, par, true) != 0)
				return SBPKCS7.SB_PKCS7_ERROR_INVALID_AUTHENTICATED_DATA;
			FDigestAlgorithm = alg[0];
			FDigestAlgorithmParams = par[0];
		}
		if (idx >= seq.getCount())
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_AUTHENTICATED_DATA;
		byte[][] type = new byte[1][];
		byte[][] content = new byte[1][];
		if (!SBPKCS7.loadEncapContent(Source, seq.getField(idx++), type, content))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_AUTHENTICATED_DATA;
		FContentType = type[0];
		FDataSource.init(content[0]);
		if ((idx < seq.getCount()) && ((seq.getField(idx).getTagId() & 0xFF) == 0xA2))
		{
			if (SBPKCS7Utils.processAttributes(seq.getField(idx), FAuthenticatedAttributes) != 0)
				return SBPKCS7.SB_PKCS7_ERROR_INVALID_AUTHENTICATED_DATA;
			// The attributes are kept as received and re-tagged from [2] to SET OF, since the MAC
			// covers that encoding and re-encoding could change the bytes.
			FAuthenticatedAttributesPlain = SBPKCS7Utils.raw(Source, seq.getField(idx));
			FAuthenticatedAttributesPlain[0] = 0x31;
			idx++;
		}
		if (idx >= seq.getCount())
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_AUTHENTICATED_DATA;
		byte[] mac = SBPKCS7Utils.octets(seq.getField(idx++));
		if (mac == null)
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_AUTHENTICATED_DATA;
		FMac = mac;
		if ((idx < seq.getCount()) && ((seq.getField(idx).getTagId() & 0xFF) == 0xA3))
			SBPKCS7Utils.processAttributes(seq.getField(idx), FUnauthenticatedAttributes);
		return 0;
	}
}
