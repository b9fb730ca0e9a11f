/*
 * Builds and reads a signed message. encode collects the signers' digest algorithms, wraps the
 * content held by the data source, adds certificates, CRLs and OCSP responses, and then writes the
 * signer entries. load rebuilds all of these from a parsed SEQUENCE and also keeps the raw bytes
 * it read. The data source is where the content is read from; the part list and the raw content
 * record how that content was stored in the message that was read. load resets every collection
 * before filling it, and setContent drops the parts so they never describe replaced content.
 */
package ObnoRix.Base;

/**
 * CMS SignedData (RFC 5652, 5.1): the encapsulated content (in the message, or detached), the
 * certificates, CRLs and OCSP responses, and the signers.
 */
public class TElPKCS7SignedData extends TSBBaseObject
{
	protected int FVersion = 1;
	protected byte[] FContentType = new byte[0];
	/**
	 * Initialised with an empty array so that getContent and encode work before any content is
	 * set.
	 */
	protected TElASN1DataSource FDataSource = new TElASN1DataSource();
	protected final java.util.ArrayList<TElASN1DataSource> FContentParts = new java.util.ArrayList<TElASN1DataSource>();
	protected byte[] FRawMultipartContent = new byte[0];
	protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();
	protected TElMemoryCRLStorage FCRLs = new TElMemoryCRLStorage();
	protected TElOCSPResponseStorage FOCSPs = new TElOCSPResponseStorage();
	protected final java.util.ArrayList<TElPKCS7Signer> FSigners = new java.util.ArrayList<TElPKCS7Signer>();
	protected boolean FUseUndefSize = true;
	protected boolean FUseImplicitContent = false;
	/** The SignedData as it was read. */
	protected byte[] FEncodedValue = new byte[0];

	public TElPKCS7SignedData()
	{
		super();
		FContentType = TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA);
		FDataSource.init(new byte[0]);
	}

	@Override
	public void Destroy()
	{
		clearSigners();
		clearParts();
		FDataSource.Free();
		FCertificates.Free();
		FCRLs.Free();
		FOCSPs.Free();
		super.Destroy();
	}

	void clearSigners()
	{
		for (TElPKCS7Signer s : FSigners)
			s.Free();
		FSigners.clear();
	}

	void clearParts()
	{
		for (TElASN1DataSource s : FContentParts)
			s.Free();
		FContentParts.clear();
	}

	public int getVersion()
	{
		return FVersion;
	}

	public void setVersion(int Value)
	{
		FVersion = Value;
	}

	public byte[] getContentType()
	{
		return FContentType;
	}

	public void setContentType(byte[] Value)
	{
		FContentType = Value == null ? new byte[0] : Value.clone();
	}

	/** The encapsulated content (read from the data source); empty for a detached signature. */
	public byte[] getContent()
	{
		// The content is read through readAll on every call instead of being kept in a field.
		return SBPKCS7.readAll(FDataSource);
	}

	public void setContent(byte[] Value)
	{
		// Clearing the parts keeps the part list from describing content that has just been
		// replaced.
		FDataSource.init(Value == null ? new byte[0] : Value.clone());
		clearParts();
	}

	/** Where the encapsulated content lies (a buffer or a stream). */
	public TElASN1DataSource getDataSource()
	{
		return FDataSource;
	}

	/** The parts of the encapsulated content as it was read (the octet strings of a constructed one). */
	public int getContentPartCount()
	{
		return FContentParts.size();
	}

	public TElASN1DataSource getContentPart(int Index)
	{
		return FContentParts.get(Index);
	}

	/** The encoding of the content when it is not an OCTET STRING (e.g. implicit ASN.1 content); empty otherwise. */
	public byte[] getRawMultipartContent()
	{
		return FRawMultipartContent;
	}

	public TElMemoryCertStorage getCertificates()
	{
		return FCertificates;
	}

	public TElMemoryCRLStorage getCRLs()
	{
		return FCRLs;
	}

	public TElOCSPResponseStorage getOCSPs()
	{
		return FOCSPs;
	}

	public int addSigner()
	{
		FSigners.add(new TElPKCS7Signer());
		return FSigners.size() - 1;
	}

	public TElPKCS7Signer getSigner(int Index)
	{
		return FSigners.get(Index);
	}

	public int getSignerCount()
	{
		return FSigners.size();
	}

	public byte[] getEncodedValue()
	{
		return FEncodedValue;
	}

	void setUseUndefSize(boolean Value)
	{
		FUseUndefSize = Value;
	}

	void setUseImplicitContent(boolean Value)
	{
		FUseImplicitContent = Value;
	}

	/** The SignedData SEQUENCE. */
	byte[] encode()
	{
		boolean u = FUseUndefSize;
		java.util.List<byte[]> digestAlgs = new java.util.ArrayList<byte[]>();
		for (TElPKCS7Signer s : FSigners)
		{
			byte[] a = SBPKCS7.encodeAlgorithm(s.getDigestAlgorithm(), s.getDigestAlgorithmParams(), true);
			// Repeats are found by comparing full encodings, so the same algorithm with different
			// parameters gives two entries. Signers with an empty algorithm add nothing.
			boolean present = false;
			for (byte[] b : digestAlgs)
				present = present || java.util.Arrays.equals(a, b);
			if (!present && (s.getDigestAlgorithm().length > 0))
				digestAlgs.add(a);
		}
		byte[] content = getContent();
		byte[] encap;
		// Empty content gives an encapsulated block holding only the type. For example, after
		// setContent(new byte[0]) the [0] field is left out entirely.
		if (FDataSource.getSize() == 0)
			encap = SBPKCS7Utils.constructed(0x30, u, SBASN1.writeOID(FContentType));
		else if (FUseImplicitContent)
			encap = SBPKCS7Utils.constructed(0x30, u, SBASN1.writeOID(FContentType), SBPKCS7Utils.constructed(0xA0, u, content));
		else
			encap = SBPKCS7Utils.constructed(0x30, u, SBASN1.writeOID(FContentType), SBPKCS7Utils.constructed(0xA0, u, SBPKCS7Utils.octetsContent(content, u)));
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		items.add(SBASN1.writeInteger(FVersion, (byte)2));
		items.add(SBPKCS7Utils.setOf(0x31, digestAlgs));
		items.add(encap);
		if (FCertificates.getCount() > 0)
		{
			java.util.List<byte[]> certs = new java.util.ArrayList<byte[]>();
			for (int i = 0; i < FCertificates.getCount(); i++)
				certs.add(FCertificates.getCertificate(i).getCertificateBinary());
			items.add(SBPKCS7Utils.tlv(0xA0, certs.toArray(new byte[0][])));
		}
		if ((FCRLs.getCount() > 0) || (FOCSPs.getCount() > 0))
		{
			java.util.List<byte[]> crls = new java.util.ArrayList<byte[]>();
			for (int i = 0; i < FCRLs.getCount(); i++)
				crls.add(FCRLs.getCRL(i).getCRLBinary());
			// OCSP responses share the 0xA1 field with CRLs. Each one is a 0xA1 element holding
			// the response OID and the full response, and load tells them apart by that tag and
			// OID.
			for (int i = 0; i < FOCSPs.getCount(); i++)
				crls.add(SBPKCS7Utils.tlv(0xA1, SBASN1.writeOID(TByteArrayConst.assign(SBOCSPCommon.SB_OID_OCSP_RESPONSE)), FOCSPs.getResponse(i).encodeFull()));
			items.add(SBPKCS7Utils.tlv(0xA1, crls.toArray(new byte[0][])));
		}
		java.util.List<byte[]> signers = new java.util.ArrayList<byte[]>();
		for (TElPKCS7Signer s : FSigners)
			signers.add(s.encode());
		// The signer set is written even when it is empty, because load takes the last element as
		// the signer set.
		items.add(SBPKCS7Utils.tlv(0x31, signers.toArray(new byte[0][])));
		return SBPKCS7Utils.constructed(0x30, u, items.toArray(new byte[0][]));
	}

	/** Reads a SignedData SEQUENCE loaded from Source; returns 0 or an SB_PKCS7_ERROR_* code. */
	int load(byte[] Source, TElASN1CustomTag Tag)
	{
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		// At least four elements are required: version, digest algorithms, encapsulated content
		// and signers. Field 1 is not read back here.
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() < 4))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_SIGNED_DATA;
		// The raw bytes are stored before any further checks, so they are updated even when the
		// rest of the load fails.
		FEncodedValue = SBPKCS7Utils.raw(Source, Tag);
		clearSigners();
		clearParts();
		FCertificates.clear();
		FCRLs.clear();
		FOCSPs.clear();
		FRawMultipartContent = new byte[0];
		// The content is reset before parsing, so a detached signature loads with empty content.
		FDataSource.init(new byte[0]);
		FVersion = SBPKCS7Utils.readInteger(seq.getField(0));
		TElASN1ConstrainedTag encap = SBPKCS7Utils.cons(seq.getField(2));
		if (!SBPKCS7Utils.isSeq(encap) || (encap.getCount() < 1) || !encap.getField(0).checkType((byte)6, false))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_SIGNED_DATA;
		FContentType = SBPKCS7Utils.content(encap.getField(0)).clone();
		if (encap.getCount() > 1)
		{
			TElASN1ConstrainedTag explicit = SBPKCS7Utils.cons(encap.getField(1));
			if ((explicit == null) || ((explicit.getTagId() & 0xFF) != 0xA0) || (explicit.getCount() != 1))
				return SBPKCS7.SB_PKCS7_ERROR_INVALID_SIGNED_DATA;
			TElASN1CustomTag c = explicit.getField(0);
			// Tag 4 is a primitive OCTET STRING and 0x24 a constructed one; both are read as octet
			// chunks.
			if (c.checkType((byte)4, false) || c.checkType((byte)0x24, true))
			{
				java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
				java.util.List<byte[]> chunks = new java.util.ArrayList<byte[]>();
				if (c.getIsConstrained())
				{
					TElASN1ConstrainedTag cc = (TElASN1ConstrainedTag)c;
					for (int i = 0; i < cc.getCount(); i++)
						chunks.add(SBPKCS7Utils.octets(cc.getField(i)));
				}
				else
					chunks.add(SBPKCS7Utils.content(c));
				for (byte[] b : chunks)
				{
					// A null chunk rejects the whole SignedData. Parts added for earlier chunks
					// stay until the next clearParts.
					if (b == null)
						return SBPKCS7.SB_PKCS7_ERROR_INVALID_SIGNED_DATA;
					all.write(b, 0, b.length);
					TElASN1DataSource s = new TElASN1DataSource();
					s.init(b);
					FContentParts.add(s);
				}
				// For example, a constructed string with chunks of 1000 and 500 bytes gives two
				// parts and a 1500-byte data source.
				FDataSource.init(all.toByteArray());
			}
			else
			{
				// content that is not an OCTET STRING: the signature covers its content octets
				FRawMultipartContent = SBPKCS7Utils.raw(Source, c);
				// For constructed content the raw content octets are cut from Source; for
				// primitive content the tag's own content bytes are used. FRawMultipartContent
				// keeps the full element.
				byte[] inner = c.getIsConstrained() ? SBPKCS7Utils.rawContent(Source, c) : SBPKCS7Utils.content(c);
				TElASN1DataSource s = new TElASN1DataSource();
				s.init(inner);
				FContentParts.add(s);
				FDataSource.init(inner);
			}
		}
		int idx = 3;
		// Scans context-tagged fields between the encapsulated content and the last element. The
		// first element that is not context-specific ends the scan.
		while ((idx < seq.getCount() - 1) && ((seq.getField(idx).getTagId() & 0xC0) == 0x80))
		{
			TElASN1ConstrainedTag opt = SBPKCS7Utils.cons(seq.getField(idx));
			if (opt == null)
				return SBPKCS7.SB_PKCS7_ERROR_INVALID_SIGNED_DATA;
			// Tag number 0 holds certificates and 1 holds CRLs and OCSP responses; items under any
			// other number are walked but nothing is added.
			int tagNo = opt.getTagId() & 0x1F;
			for (int i = 0; i < opt.getCount(); i++)
			{
				TElASN1CustomTag item = opt.getField(i);
				byte[] enc = SBPKCS7Utils.raw(Source, item);
				// Only SEQUENCE items under [0] are loaded as certificates, and any exception from
				// loading one is caught so that item is skipped.
				if ((tagNo == 0) && SBPKCS7Utils.isSeq(item))
				{
					TElX509Certificate cert = new TElX509Certificate();
					try
					{
						cert.loadFromBuffer(enc, 0, enc.length);
						FCertificates.add(cert, false);
					}
					catch (Exception e)
					{
						// other certificate formats (attribute certificates) are skipped
					}
				}
				else if ((tagNo == 1) && SBPKCS7Utils.isSeq(item))
				{
					TElCertificateRevocationList crl = new TElCertificateRevocationList();
					// A CRL whose load returns non-zero is skipped without an error.
					if (crl.loadFromBuffer(enc) == 0)
						FCRLs.add(crl);
				}
				else if ((tagNo == 1) && ((item.getTagId() & 0xFF) == 0xA1))
				{
					// A 0xA1 item counts as an OCSP response only when it has exactly two fields
					// and the first holds the response OID; anything else is ignored.
					TElASN1ConstrainedTag other = SBPKCS7Utils.cons(item);
					if ((other != null) && (other.getCount() == 2) && java.util.Arrays.equals(SBPKCS7Utils.content(other.getField(0)), TByteArrayConst.assign(SBOCSPCommon.SB_OID_OCSP_RESPONSE)))
					{
						TElOCSPResponse r = new TElOCSPResponse();
						try
						{
							byte[] renc = SBPKCS7Utils.raw(Source, other.getField(1));
							r.load(renc, 0, renc.length);
							FOCSPs.add(r);
						}
						catch (Exception e)
						{
							// unreadable responses are skipped
						}
					}
				}
			}
			idx++;
		}
		TElASN1ConstrainedTag signers = SBPKCS7Utils.cons(seq.getField(seq.getCount() - 1));
		// The last element must be a SET (0x31); anything else fails the load.
		if ((signers == null) || ((signers.getTagId() & 0xFF) != 0x31))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_SIGNED_DATA;
		for (int i = 0; i < signers.getCount(); i++)
		{
			TElPKCS7Signer s = new TElPKCS7Signer();
			// As in the content loop, the first failing signer is freed and its code returned,
			// while signers loaded before it stay.
			int r = SBPKCS7.loadSignerInfo(Source, signers.getField(i), s);
			if (r != 0)
			{
				s.Free();
				return r;
			}
			FSigners.add(s);
		}
		return 0;
	}

	/** Writes the SignedData SEQUENCE to Buffer at StartIndex when Size has room for it; Size gets its size. */
	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		// encode runs on every call, so the output reflects the current fields rather than
		// FEncodedValue.
		return TElPublicKeyMaterial.writeOut(encode(), Buffer, StartIndex, Size);
	}

	public void saveToStream(TElStream Stream)
	{
		byte[] data = encode();
		Stream.write(data, 0, data.length);
	}
}
