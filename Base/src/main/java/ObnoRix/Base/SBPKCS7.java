package ObnoRix.Base;

/**
 * The PKCS#7/CMS unit: content type OIDs (RFC 5652, RFC 3274, RFC 5544), the error codes of the
 * PKCS#7 classes, and reading and writing SignerInfo structures.
 */
public final class SBPKCS7
{
	private SBPKCS7()
	{
	}

	public static final int SB_PKCS7_ERROR_INVALID_ASN_DATA = 0x1E01;
	public static final int SB_PKCS7_ERROR_NO_DATA = 0x1E02;
	public static final int SB_PKCS7_ERROR_INVALID_CONTENT_INFO = 0x1E03;
	public static final int SB_PKCS7_ERROR_UNKNOWN_DATA_TYPE = 0x1E04;
	public static final int SB_PKCS7_ERROR_INVALID_DATA = 0x1E05;
	public static final int SB_PKCS7_ERROR_INVALID_ENVELOPED_DATA = 0x1E06;
	public static final int SB_PKCS7_ERROR_INVALID_RECIPIENT_INFOS = 0x1E07;
	public static final int SB_PKCS7_ERROR_INVALID_RECIPIENT_INFO = 0x1E08;
	public static final int SB_PKCS7_ERROR_INVALID_ENCRYPTED_CONTENT_INFO = 0x1E0A;
	public static final int SB_PKCS7_ERROR_INVALID_SIGNED_DATA = 0x1E0B;
	public static final int SB_PKCS7_ERROR_INVALID_SIGNER_INFO = 0x1E0F;
	public static final int SB_PKCS7_ERROR_INVALID_ATTRIBUTES = 0x1E11;
	public static final int SB_PKCS7_ERROR_INVALID_DIGESTED_DATA = 0x1E12;
	public static final int SB_PKCS7_ERROR_INVALID_ENCRYPTED_DATA = 0x1E13;
	public static final int SB_PKCS7_ERROR_INVALID_AUTHENTICATED_DATA = 0x1E14;
	public static final int SB_PKCS7_ERROR_INVALID_COMPRESSED_DATA = 0x1E15;
	public static final int SB_PKCS7_ERROR_INVALID_SIGNED_AND_ENVELOPED_DATA = 0x1E16;

	private static TByteArrayConst oid(String Dotted)
	{
		TByteArrayConst r = new TByteArrayConst();
		r.Data = SBStrUtils.strToOID(Dotted);
		return r;
	}

	public static final TByteArrayConst SB_OID_PKCS7_DATA = oid("1.2.840.113549.1.7.1");
	public static final TByteArrayConst SB_OID_PKCS7_SIGNED_DATA = oid("1.2.840.113549.1.7.2");
	public static final TByteArrayConst SB_OID_PKCS7_ENVELOPED_DATA = oid("1.2.840.113549.1.7.3");
	public static final TByteArrayConst SB_OID_PKCS7_SIGNED_AND_ENVELOPED_DATA = oid("1.2.840.113549.1.7.4");
	public static final TByteArrayConst SB_OID_PKCS7_DIGESTED_DATA = oid("1.2.840.113549.1.7.5");
	public static final TByteArrayConst SB_OID_PKCS7_ENCRYPTED_DATA = oid("1.2.840.113549.1.7.6");
	public static final TByteArrayConst SB_OID_PKCS7_AUTHENTICATED_DATA = oid("1.2.840.113549.1.9.16.1.2");
	public static final TByteArrayConst SB_OID_PKCS7_COMPRESSED_DATA = oid("1.2.840.113549.1.9.16.1.9");
	public static final TByteArrayConst SB_OID_PKCS7_TIMESTAMPED_DATA = oid("1.2.840.113549.1.9.16.1.31");
	/** id-alg-zlibCompress (RFC 3274). */
	public static final TByteArrayConst SB_OID_ZLIB_COMPRESS = oid("1.2.840.113549.1.9.16.3.8");

	/**
	 * Reads a SignerInfo SEQUENCE into Signer. Returns 0 or SB_PKCS7_ERROR_INVALID_SIGNER_INFO.
	 */
	public static int processSignerInfo(TElASN1CustomTag Tag, TElPKCS7Signer Signer)
	{
		if (Tag == null)
			return SB_PKCS7_ERROR_INVALID_SIGNER_INFO;
		byte[] enc = Tag.encode();
		TElASN1ConstrainedTag root = SBPKCS7Utils.parse(enc);
		if ((root == null) || (root.getCount() != 1))
			return SB_PKCS7_ERROR_INVALID_SIGNER_INFO;
		return loadSignerInfo(enc, root.getField(0), Signer);
	}

	/** Fills Tag with the SignerInfo SEQUENCE of Signer. */
	public static void saveSignerInfo(TElASN1ConstrainedTag Tag, TElPKCS7Signer Signer)
	{
		Tag.clear();
		Tag.setTagId((byte)0x30);
		TElASN1ConstrainedTag root = SBPKCS7Utils.parse(Signer.encode());
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag)root.getField(0);
		for (int i = 0; i < seq.getCount(); i++)
			SBPKCS7Utils.addRaw(Tag, seq.getField(i).encode());
	}

	/** Reads the SignerInfo Tag, loaded from Source, into Signer. */
	static int loadSignerInfo(byte[] Source, TElASN1CustomTag Tag, TElPKCS7Signer Signer)
	{
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() < 5))
			return SB_PKCS7_ERROR_INVALID_SIGNER_INFO;
		Signer.FEncodedValue = SBPKCS7Utils.raw(Source, Tag);
		Signer.FVersion = SBPKCS7Utils.readInteger(seq.getField(0));
		if (!Signer.FIssuer.load(seq.getField(1)))
			return SB_PKCS7_ERROR_INVALID_SIGNER_INFO;
		byte[][] alg = new byte[1][];
		byte[][] par = new byte[1][];
		if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(2), alg, par, false) != 0)
			return SB_PKCS7_ERROR_INVALID_SIGNER_INFO;
		Signer.FDigestAlgorithm = alg[0];
		Signer.FDigestAlgorithmParams = par[0];
		int idx = 3;
		Signer.FAuthenticatedAttributes.clear();
		Signer.FAuthenticatedAttributesPlain = new byte[0];
		if ((seq.getField(idx).getTagId() & 0xFF) == 0xA0)
		{
			if (SBPKCS7Utils.processAttributes(seq.getField(idx), Signer.FAuthenticatedAttributes) != 0)
				return SB_PKCS7_ERROR_INVALID_SIGNER_INFO;
			// the signature covers the DER encoding of the attributes with the SET tag (RFC 5652, 5.4)
			byte[] plain = SBPKCS7Utils.raw(Source, seq.getField(idx));
			plain[0] = 0x31;
			Signer.FAuthenticatedAttributesPlain = plain;
			idx++;
		}
		if (seq.getCount() < idx + 2)
			return SB_PKCS7_ERROR_INVALID_SIGNER_INFO;
		if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(idx), alg, par, false) != 0)
			return SB_PKCS7_ERROR_INVALID_SIGNER_INFO;
		Signer.FDigestEncryptionAlgorithm = alg[0];
		Signer.FDigestEncryptionAlgorithmParams = par[0];
		byte[] sig = SBPKCS7Utils.octets(seq.getField(idx + 1));
		if (sig == null)
			return SB_PKCS7_ERROR_INVALID_SIGNER_INFO;
		Signer.FEncryptedDigest = sig;
		idx += 2;
		Signer.FUnauthenticatedAttributes.clear();
		if ((idx < seq.getCount()) && ((seq.getField(idx).getTagId() & 0xFF) == 0xA1))
		{
			if (SBPKCS7Utils.processAttributes(seq.getField(idx), Signer.FUnauthenticatedAttributes) != 0)
				return SB_PKCS7_ERROR_INVALID_SIGNER_INFO;
		}
		return 0;
	}

	/** The encodings of the certificates of Storage, one after another. */
	static byte[] encodeCertificates(TElCustomCertStorage Storage)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < Storage.getCount(); i++)
		{
			byte[] c = Storage.getCertificate(i).getCertificateBinary();
			out.write(c, 0, c.length);
		}
		return out.toByteArray();
	}

	/** Adds the certificates among the elements of Tag (loaded from Source) to Storage. */
	static void loadCertificates(byte[] Source, TElASN1CustomTag Tag, TElCustomCertStorage Storage)
	{
		TElASN1ConstrainedTag set = SBPKCS7Utils.cons(Tag);
		for (int i = 0; (set != null) && (i < set.getCount()); i++)
		{
			if (!SBPKCS7Utils.isSeq(set.getField(i)))
				continue;
			byte[] enc = SBPKCS7Utils.raw(Source, set.getField(i));
			TElX509Certificate cert = new TElX509Certificate();
			try
			{
				cert.loadFromBuffer(enc, 0, enc.length);
				Storage.add(cert, false);
			}
			catch (Exception e)
			{
				// other certificate formats are skipped
			}
		}
	}

	/** The [TagNo] element among the elements of the constructed Tag, or null. */
	static TElASN1CustomTag findImplicit(TElASN1CustomTag Tag, int TagNo)
	{
		return findImplicit(Tag, TagNo, 0);
	}

	/** The [TagNo] element among the elements of the constructed Tag from StartIndex on, or null. */
	static TElASN1CustomTag findImplicit(TElASN1CustomTag Tag, int TagNo, int StartIndex)
	{
		TElASN1ConstrainedTag c = SBPKCS7Utils.cons(Tag);
		for (int i = StartIndex; (c != null) && (i < c.getCount()); i++)
			if (((c.getField(i).getTagId() & 0xC0) == 0x80) && ((c.getField(i).getTagId() & 0x1F) == TagNo))
				return c.getField(i);
		return null;
	}

	/** The RecipientInfos SET. */
	static byte[] encodeRecipients(java.util.List<TElPKCS7Recipient> Recipients)
	{
		byte[][] items = new byte[Recipients.size()][];
		for (int i = 0; i < items.length; i++)
			items[i] = Recipients.get(i).encode();
		return SBPKCS7Utils.tlv(0x31, items);
	}

	/** Reads the key transport recipients of a RecipientInfos SET (other kinds are skipped). */
	static int loadRecipients(TElASN1CustomTag Tag, java.util.List<TElPKCS7Recipient> Recipients)
	{
		TElASN1ConstrainedTag set = SBPKCS7Utils.cons(Tag);
		if ((set == null) || ((set.getTagId() & 0xFF) != 0x31))
			return SB_PKCS7_ERROR_INVALID_RECIPIENT_INFOS;
		for (int i = 0; i < set.getCount(); i++)
		{
			if (!SBPKCS7Utils.isSeq(set.getField(i)))
				continue;
			TElPKCS7Recipient r = new TElPKCS7Recipient();
			if (r.load(set.getField(i)))
				Recipients.add(r);
			else
				r.Free();
		}
		return 0;
	}

	/** An EncapsulatedContentInfo: the content type and, when there is content, [0] the OCTET STRING. */
	static byte[] encodeEncapContent(byte[] ContentType, byte[] Content, boolean UndefSize)
	{
		if (SBUtils.getArraySize(Content) == 0)
			return SBPKCS7Utils.constructed(0x30, UndefSize, SBASN1.writeOID(ContentType));
		return SBPKCS7Utils.constructed(0x30, UndefSize, SBASN1.writeOID(ContentType),
			SBPKCS7Utils.constructed(0xA0, UndefSize, SBPKCS7Utils.octetsContent(Content, UndefSize)));
	}

	/** Reads an EncapsulatedContentInfo: ContentType[0] and Content[0] (empty when absent). */
	static boolean loadEncapContent(byte[] Source, TElASN1CustomTag Tag, byte[][] ContentType, byte[][] Content)
	{
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() < 1) || !seq.getField(0).checkType((byte)6, false))
			return false;
		ContentType[0] = SBPKCS7Utils.content(seq.getField(0)).clone();
		Content[0] = new byte[0];
		if (seq.getCount() > 1)
		{
			TElASN1ConstrainedTag explicit = SBPKCS7Utils.cons(seq.getField(1));
			if ((explicit == null) || (explicit.getCount() != 1))
				return false;
			TElASN1CustomTag c = explicit.getField(0);
			if (c.checkType((byte)4, false) || c.checkType((byte)0x24, true))
				Content[0] = SBPKCS7Utils.octets(c);
			else
				Content[0] = c.getIsConstrained() ? SBPKCS7Utils.rawContent(Source, c) : SBPKCS7Utils.content(c);
			if (Content[0] == null)
				return false;
		}
		return true;
	}

	/**
	 * Checks the signature of Signer with the public key of Certificate, ContentDigest being the
	 * digest of the content with the signer's digest algorithm. With signed attributes, their
	 * message digest must equal ContentDigest (and their content type ContentType, when given).
	 * Returns 0, or SB_MESSAGE_ERROR_INVALID_DIGEST, SB_MESSAGE_ERROR_INVALID_SIGNATURE or
	 * SB_MESSAGE_ERROR_UNSUPPORTED_DIGEST_ALGORITHM.
	 */
	static int checkSigner(TElPKCS7Signer Signer, TElX509Certificate Certificate, byte[] ContentDigest, byte[] ContentType)
	{
		int hashAlg = SBConstants.getHashAlgorithmByOID(Signer.getDigestAlgorithm());
		if (hashAlg == 32767)
			return SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_DIGEST_ALGORITHM;
		byte[] digest = ContentDigest;
		TElPKCS7Attributes attrs = Signer.getAuthenticatedAttributes();
		if (attrs.getCount() > 0)
		{
			int i = attrs.findAttribute(TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));
			if ((i < 0) || (attrs.getValue(i).getCount() != 1))
				return SBMessages.SB_MESSAGE_ERROR_DIGEST_NOT_FOUND;
			TElASN1CustomTag v = SBPKCS7Utils.parseSingle(attrs.getValue(i).getItem(0));
			if ((v == null) || !v.checkType((byte)4, false) || !java.security.MessageDigest.isEqual(SBPKCS7Utils.content(v), ContentDigest))
				return SBMessages.SB_MESSAGE_ERROR_INVALID_DIGEST;
			i = attrs.findAttribute(TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TYPE));
			if ((i >= 0) && (ContentType != null) && (attrs.getValue(i).getCount() == 1))
			{
				TElASN1CustomTag t = SBPKCS7Utils.parseSingle(attrs.getValue(i).getItem(0));
				if ((t == null) || !java.util.Arrays.equals(SBPKCS7Utils.content(t), ContentType))
					return SBMessages.SB_MESSAGE_ERROR_INVALID_DIGEST;
			}
			byte[] plain = Signer.getAuthenticatedAttributesPlain();
			digest = TElHashFunction.hash(TElHashFunction.class, hashAlg, plain, 0, plain.length);
		}
		if (!SBPKCS7Utils.verifyHashSignature(Certificate, Signer.getDigestEncryptionAlgorithm(), Signer.getDigestEncryptionAlgorithmParams(),
			hashAlg, digest, Signer.getEncryptedDigest()))
			return SBMessages.SB_MESSAGE_ERROR_INVALID_SIGNATURE;
		return 0;
	}

	/** The certificate that Signer names, in the first storage holding it; null when none does. */
	static TElX509Certificate findSignerCertificate(TElPKCS7Issuer Issuer, TElCustomCertStorage... Storages)
	{
		for (TElCustomCertStorage st : Storages)
			for (int i = 0; (st != null) && (i < st.getCount()); i++)
				if (Issuer.matches(st.getCertificate(i)))
					return st.getCertificate(i);
		return null;
	}

	/** An AlgorithmIdentifier: the OID with Params, or with NULL when Params is empty and WriteNull is set. */
	static byte[] encodeAlgorithm(byte[] OID, byte[] Params, boolean WriteNull)
	{
		if (SBUtils.getArraySize(Params) > 0)
			return SBPKCS7Utils.seq(SBASN1.writeOID(OID), Params);
		if (WriteNull)
			return SBPKCS7Utils.seq(SBASN1.writeOID(OID), SBASN1.writeNULL());
		return SBPKCS7Utils.seq(SBASN1.writeOID(OID));
	}

	/** All the data of Source. */
	static byte[] readAll(TElASN1DataSource Source)
	{
		byte[] r = new byte[(int)Source.getSize()];
		int done = 0;
		while (done < r.length)
		{
			int n = Source.read(r, done, r.length - done, done);
			if (n <= 0)
				break;
			done += n;
		}
		return done == r.length ? r : java.util.Arrays.copyOf(r, done);
	}

	/** True when two serial numbers (INTEGER contents) are the same number. */
	static boolean sameSerial(byte[] A, byte[] B)
	{
		if ((A == null) || (B == null))
			return false;
		return new java.math.BigInteger(1, A).equals(new java.math.BigInteger(1, B));
	}
}
