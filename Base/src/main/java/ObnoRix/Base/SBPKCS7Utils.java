package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Helpers of the PKCS#7/CMS classes: reading and writing algorithm identifiers and attribute sets
 * (RFC 5652), and the small DER/BER toolkit the message classes build their encodings with.
 */
public final class SBPKCS7Utils
{
	private SBPKCS7Utils()
	{
	}

	/**
	 * Reads an AlgorithmIdentifier SEQUENCE (any tag id when ImplicitTag is set): Algorithm[0] gets
	 * the OID, Params[0] the encoding of the parameters (empty when they are absent or NULL).
	 * Returns 0, or SB_PKCS7_ERROR_INVALID_ASN_DATA.
	 */
	public static int processAlgorithmIdentifier(TElASN1CustomTag Tag, byte[][] Algorithm, byte[][] Params, boolean ImplicitTag)
	{
		if ((Tag == null) || !Tag.getIsConstrained() || (!ImplicitTag && !Tag.checkType((byte)0x30, true)))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_ASN_DATA;
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag)Tag;
		if ((seq.getCount() < 1) || (seq.getCount() > 2) || !seq.getField(0).checkType((byte)6, false))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_ASN_DATA;
		Algorithm[0] = ((TElASN1SimpleTag)seq.getField(0)).getContent().clone();
		if ((seq.getCount() == 2) && !seq.getField(1).checkType((byte)5, false))
			Params[0] = seq.getField(1).encode();
		else
			Params[0] = new byte[0];
		return 0;
	}

	/**
	 * Fills Tag with an AlgorithmIdentifier: the OID Algorithm and the encoded parameters Params; a
	 * NULL when Params is empty and WriteNullIfParamsAreEmpty is set. A non-zero ImplicitTag is used
	 * as the tag id instead of SEQUENCE.
	 */
	public static void saveAlgorithmIdentifier(TElASN1ConstrainedTag Tag, byte[] Algorithm, byte[] Params, byte ImplicitTag, boolean WriteNullIfParamsAreEmpty)
	{
		Tag.clear();
		Tag.setTagId(ImplicitTag != 0 ? ImplicitTag : (byte)0x30);
		addRaw(Tag, SBASN1.writeOID(Algorithm));
		if (SBUtils.getArraySize(Params) > 0)
			addRaw(Tag, Params);
		else if (WriteNullIfParamsAreEmpty)
			addRaw(Tag, SBASN1.writeNULL());
	}

	/**
	 * Reads a SET OF Attribute (any tag id, as [0]/[1] IMPLICIT sets in CMS) into Attributes.
	 * Returns 0, or SB_PKCS7_ERROR_INVALID_ATTRIBUTES.
	 */
	public static int processAttributes(TElASN1CustomTag Tag, TElPKCS7Attributes Attributes)
	{
		Attributes.clear();
		if ((Tag == null) || !Tag.getIsConstrained())
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_ATTRIBUTES;
		TElASN1ConstrainedTag set = (TElASN1ConstrainedTag)Tag;
		for (int i = 0; i < set.getCount(); i++)
		{
			TElASN1CustomTag a = set.getField(i);
			if (!a.checkType((byte)0x30, true) || (((TElASN1ConstrainedTag)a).getCount() != 2))
				return SBPKCS7.SB_PKCS7_ERROR_INVALID_ATTRIBUTES;
			TElASN1ConstrainedTag attr = (TElASN1ConstrainedTag)a;
			if (!attr.getField(0).checkType((byte)6, false) || !attr.getField(1).getIsConstrained())
				return SBPKCS7.SB_PKCS7_ERROR_INVALID_ATTRIBUTES;
			int idx = Attributes.getCount();
			Attributes.setCount(idx + 1);
			Attributes.setAttribute(idx, ((TElASN1SimpleTag)attr.getField(0)).getContent());
			TElASN1ConstrainedTag values = (TElASN1ConstrainedTag)attr.getField(1);
			for (int j = 0; j < values.getCount(); j++)
				Attributes.getValue(idx).add(values.getField(j).encode());
		}
		return 0;
	}

	/**
	 * Checks Signature over Digest (made with HashAlgorithm) with the public key of Certificate,
	 * SigAlgorithm (with SigParams) naming the signature algorithm.
	 */
	static boolean verifyHashSignature(TElX509Certificate Certificate, byte[] SigAlgorithm, byte[] SigParams,
		int HashAlgorithm, byte[] Digest, byte[] Signature)
	{
		int alg = SBConstants.getAlgorithmByOID(SigAlgorithm, false);
		if (alg == 32767)
			alg = Certificate.getPublicKeyAlgorithm();
		TElPublicKeyCryptoFactory factory = new TElPublicKeyCryptoFactory(null);
		TElPublicKeyCrypto crypto = factory.createInstance(alg);
		factory.Free();
		if (crypto == null)
			return false;
		try
		{
			TElPublicKeyMaterial key = Certificate.getKeyMaterial();
			if (key == null)
				return false;
			if (crypto instanceof TElRSAPublicKeyCrypto)
			{
				if (alg == 11)
				{
					key = key.clone();
					TSBInteger h = new TSBInteger();
					TSBInteger salt = new TSBInteger();
					TSBInteger mgf = new TSBInteger();
					TSBInteger mgfHash = new TSBInteger();
					TSBInteger trailer = new TSBInteger();
					if ((SigParams != null) && (SigParams.length > 0)
						&& TElRSAKeyMaterial.readPSSParams(TElRSAKeyMaterial.class, SigParams, 0, SigParams.length, h, salt, mgf, mgfHash, trailer))
					{
						((TElRSAKeyMaterial)key).setSaltSize(salt.value);
						((TElRSAKeyMaterial)key).setMGFAlgorithm(mgfHash.value);
						((TElRSAKeyMaterial)key).setTrailerField(trailer.value);
					}
					key.setHashAlgorithm(HashAlgorithm);
					((TElRSAPublicKeyCrypto)crypto).setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPSS);
				}
			}
			crypto.setKeyMaterial(key);
			crypto.setInputIsHash(true);
			crypto.setHashAlgorithm(HashAlgorithm);
			return crypto.verifyDetached(Digest, 0, Digest.length, Signature, 0, Signature.length) == TSBPublicKeyVerificationResult.pkvrSuccess;
		}
		catch (RuntimeException e)
		{
			return false;
		}
		finally
		{
			crypto.Free();
		}
	}

	/**
	 * Checks Signature over Data with the public key of Certificate; SigAlgorithm (a signature
	 * algorithm OID, with SigParams) names the hash.
	 */
	static boolean verifySignature(TElX509Certificate Certificate, byte[] SigAlgorithm, byte[] SigParams, byte[] Data, byte[] Signature)
	{
		int hashAlg = SBConstants.getHashAlgorithmByOID(SigAlgorithm);
		if ((hashAlg == 32767) && (SBConstants.getAlgorithmByOID(SigAlgorithm, false) == 11))
		{
			TSBInteger h = new TSBInteger();
			TSBInteger salt = new TSBInteger();
			TSBInteger mgf = new TSBInteger();
			TSBInteger mgfHash = new TSBInteger();
			TSBInteger trailer = new TSBInteger();
			if (TElRSAKeyMaterial.readPSSParams(TElRSAKeyMaterial.class, SigParams, 0, SBUtils.getArraySize(SigParams), h, salt, mgf, mgfHash, trailer))
				hashAlg = h.value;
		}
		if (hashAlg == 32767)
			return false;
		byte[] digest = TElHashFunction.hash(TElHashFunction.class, hashAlg, Data, 0, SBUtils.getArraySize(Data));
		return verifyHashSignature(Certificate, SigAlgorithm, SigParams, hashAlg, digest, Signature);
	}

	// ---- DER/BER writing (the primitive elements are SBASN1's)

	/** A definite-length element with tag id Tag and the concatenated Contents. */
	static byte[] tlv(int Tag, byte[]... Contents)
	{
		return SBASN1.writePrimitiveArraySeq((byte)Tag, Contents);
	}

	/** A constructed element: indefinite length (BER) when UndefSize is set, else definite. */
	static byte[] constructed(int Tag, boolean UndefSize, byte[]... Contents)
	{
		if (!UndefSize)
			return tlv(Tag, Contents);
		return SBUtils.sbConcatArrays(new byte[]{(byte)Tag, (byte)0x80}, SBUtils.sbConcatMultipleArrays(Contents), new byte[]{0, 0});
	}

	static byte[] seq(byte[]... Items)
	{
		return tlv(0x30, Items);
	}

	/** A SET OF with the elements sorted by their encodings (DER). */
	static byte[] setOf(int Tag, java.util.List<byte[]> Items)
	{
		java.util.List<byte[]> sorted = new java.util.ArrayList<byte[]>(Items);
		sorted.sort(SBPKCS7Utils::compareEncodings);
		return tlv(Tag, sorted.toArray(new byte[0][]));
	}

	static int compareEncodings(byte[] A, byte[] B)
	{
		for (int i = 0; i < Math.min(A.length, B.length); i++)
			if (A[i] != B[i])
				return (A[i] & 0xFF) - (B[i] & 0xFF);
		return A.length - B.length;
	}

	/** The content of Data as an OCTET STRING; with UndefSize a constructed one in chunks (BER). */
	static byte[] octetsContent(byte[] Data, boolean UndefSize)
	{
		if (!UndefSize)
			return SBASN1.writeOctetString(Data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x24);
		out.write(0x80);
		for (int p = 0; p < SBUtils.getArraySize(Data); p += 4096)
		{
			byte[] chunk = SBASN1.writeOctetString(java.util.Arrays.copyOfRange(Data, p, Math.min(SBUtils.getArraySize(Data), p + 4096)));
			out.write(chunk, 0, chunk.length);
		}
		out.write(0);
		out.write(0);
		return out.toByteArray();
	}

	/** Adds Encoded (a whole element) to Tag as it is. */
	static void addRaw(TElASN1ConstrainedTag Tag, byte[] Encoded)
	{
		TElASN1SimpleTag t = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
		t.setWriteHeader(false);
		t.setContent(Encoded);
	}

	// ---- reading

	/** Parses Buffer; the container of its elements, or null when they are not whole elements. */
	static TElASN1ConstrainedTag parse(byte[] Buffer, int StartIndex, int Size)
	{
		TElASN1ConstrainedTag tag = TElASN1ConstrainedTag.createInstance();
		if (!tag.loadFromBuffer(Buffer, StartIndex, Size))
			return null;
		return tag;
	}

	static TElASN1ConstrainedTag parse(byte[] Buffer)
	{
		return parse(Buffer, 0, SBUtils.getArraySize(Buffer));
	}

	/** The first element of Buffer, or null. */
	static TElASN1CustomTag parseSingle(byte[] Buffer)
	{
		TElASN1ConstrainedTag tag = parse(Buffer);
		return (tag == null) || (tag.getCount() != 1) ? null : tag.getField(0);
	}

	static boolean isSeq(TElASN1CustomTag Tag)
	{
		return (Tag != null) && Tag.checkType((byte)0x30, true);
	}

	static TElASN1ConstrainedTag cons(TElASN1CustomTag Tag)
	{
		return (Tag != null) && Tag.getIsConstrained() ? (TElASN1ConstrainedTag)Tag : null;
	}

	/** The content of a primitive element; null for a constructed one. */
	static byte[] content(TElASN1CustomTag Tag)
	{
		return (Tag != null) && !Tag.getIsConstrained() ? ((TElASN1SimpleTag)Tag).getContent() : null;
	}

	/** The content octets of an OCTET STRING, primitive or constructed (BER), or of any primitive element. */
	static byte[] octets(TElASN1CustomTag Tag)
	{
		if (Tag == null)
			return null;
		if (!Tag.getIsConstrained())
			return ((TElASN1SimpleTag)Tag).getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TElASN1ConstrainedTag c = (TElASN1ConstrainedTag)Tag;
		for (int i = 0; i < c.getCount(); i++)
		{
			byte[] b = octets(c.getField(i));
			if (b == null)
				return null;
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	/** The encoding of Tag as it lies in Source (offsets of a tag loaded from Source). */
	static byte[] raw(byte[] Source, TElASN1CustomTag Tag)
	{
		return java.util.Arrays.copyOfRange(Source, (int)Tag.getTagOffset(), (int)(Tag.getTagOffset() + Tag.getTagSize()));
	}

	/** The content octets of a constructed Tag as they lie in Source (without the end-of-contents octets of an indefinite length). */
	static byte[] rawContent(byte[] Source, TElASN1CustomTag Tag)
	{
		int start = (int)Tag.getTagOffset() + Tag.getHeaderSize();
		int end = (int)(Tag.getTagOffset() + Tag.getTagSize());
		if (Tag.getUndefSize())
			end -= 2;
		return java.util.Arrays.copyOfRange(Source, start, end);
	}

	static int readInteger(TElASN1CustomTag Tag)
	{
		byte[] c = content(Tag);
		if ((c == null) || (c.length == 0) || (c.length > 4))
			return -1;
		return (int)SBASN1Tree.readContent(c);
	}

	/** A UTCTime or GeneralizedTime element as a date (UTC); null when it is neither or not a valid time. */
	static Date readTime(TElASN1CustomTag Tag)
	{
		try
		{
			return SBASN1Tree.readTime(Tag);
		}
		catch (EElASN1Error e)
		{
			return null;
		}
	}
}
