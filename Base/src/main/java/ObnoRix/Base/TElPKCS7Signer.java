/*
 * Holds the fields of one SignerInfo and writes them back as DER through encode. Setters copy the
 * arrays they get and turn null into an empty array. Getters return the held arrays and objects
 * themselves, so callers can change them in place. The issuer and both attribute lists are created
 * with the object and freed in Destroy. FAuthenticatedAttributesPlain caches the SET encoding of
 * the signed attributes. After the attributes change, recalculateAuthenticatedAttributes must be
 * called, because the getter rebuilds the cache only while it is empty.
 */
package ObnoRix.Base;

/**
 * A SignerInfo of CMS SignedData (RFC 5652, 5.3): the signer's certificate identifier, the digest
 * algorithm, the signed (authenticated) attributes, the signature algorithm and value, and the
 * unsigned attributes.
 */
public class TElPKCS7Signer extends TSBBaseObject
{
	/**
	 * Used by encode unless the issuer is a subject key identifier, in which case 3 is written
	 * instead.
	 */
	protected int FVersion = 1;
	protected TElPKCS7Issuer FIssuer = new TElPKCS7Issuer();
	/**
	 * Passed with its params to SBPKCS7.encodeAlgorithm to form an AlgorithmIdentifier, as the
	 * signature algorithm fields are too.
	 */
	protected byte[] FDigestAlgorithm = new byte[0];
	protected byte[] FDigestAlgorithmParams = new byte[0];
	protected TElPKCS7Attributes FAuthenticatedAttributes = new TElPKCS7Attributes();
	protected TElPKCS7Attributes FUnauthenticatedAttributes = new TElPKCS7Attributes();
	protected byte[] FDigestEncryptionAlgorithm = new byte[0];
	protected byte[] FDigestEncryptionAlgorithmParams = new byte[0];
	protected byte[] FEncryptedDigest = new byte[0];
	/** The signed attributes as they were read (a SET, tag 0x31), what the signature covers. */
	protected byte[] FAuthenticatedAttributesPlain = new byte[0];
	/** The SignerInfo as it was read. */
	protected byte[] FEncodedValue = new byte[0];

	public TElPKCS7Signer()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		FIssuer.Free();
		FAuthenticatedAttributes.Free();
		FUnauthenticatedAttributes.Free();
		super.Destroy();
	}

	public int getVersion()
	{
		return FVersion;
	}

	public void setVersion(int Value)
	{
		FVersion = Value;
	}

	public TElPKCS7Issuer getIssuer()
	{
		return FIssuer;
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

	public byte[] getDigestEncryptionAlgorithm()
	{
		return FDigestEncryptionAlgorithm;
	}

	public void setDigestEncryptionAlgorithm(byte[] Value)
	{
		FDigestEncryptionAlgorithm = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getDigestEncryptionAlgorithmParams()
	{
		return FDigestEncryptionAlgorithmParams;
	}

	public void setDigestEncryptionAlgorithmParams(byte[] Value)
	{
		FDigestEncryptionAlgorithmParams = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getEncryptedDigest()
	{
		return FEncryptedDigest;
	}

	public void setEncryptedDigest(byte[] Value)
	{
		FEncryptedDigest = Value == null ? new byte[0] : Value.clone();
	}

	public TElPKCS7Attributes getAuthenticatedAttributes()
	{
		return FAuthenticatedAttributes;
	}

	public TElPKCS7Attributes getUnauthenticatedAttributes()
	{
		return FUnauthenticatedAttributes;
	}

	/** The signed attributes encoded as the signature covers them (a SET OF Attribute). */
	public byte[] getAuthenticatedAttributesPlain()
	{
		// A cache that is already filled is returned as is, even if the attributes were edited
		// since, and with no attributes an empty array is returned.
		if ((FAuthenticatedAttributesPlain.length == 0) && (FAuthenticatedAttributes.getCount() > 0))
			recalculateAuthenticatedAttributes();
		return FAuthenticatedAttributesPlain;
	}

	/** Encodes the signed attributes anew (after they were changed). */
	public void recalculateAuthenticatedAttributes()
	{
		// The SET tag is needed here, whereas encode writes the same attributes under the context
		// tag 0xA0.
		FAuthenticatedAttributesPlain = FAuthenticatedAttributes.getCount() > 0 ? FAuthenticatedAttributes.encode(0x31) : new byte[0];
	}

	public byte[] getEncodedValue()
	{
		return FEncodedValue;
	}

	public void assign(TElPKCS7Signer Source)
	{
		FVersion = Source.FVersion;
		FIssuer.assign(Source.FIssuer);
		FDigestAlgorithm = Source.FDigestAlgorithm.clone();
		FDigestAlgorithmParams = Source.FDigestAlgorithmParams.clone();
		// copy runs from Source into this object's list, so the two lists stay separate objects.
		Source.FAuthenticatedAttributes.copy(FAuthenticatedAttributes);
		Source.FUnauthenticatedAttributes.copy(FUnauthenticatedAttributes);
		FDigestEncryptionAlgorithm = Source.FDigestEncryptionAlgorithm.clone();
		FDigestEncryptionAlgorithmParams = Source.FDigestEncryptionAlgorithmParams.clone();
		FEncryptedDigest = Source.FEncryptedDigest.clone();
		// Both cached encodings are taken over unchanged, so they describe Source's data until
		// they are recalculated.
		FAuthenticatedAttributesPlain = Source.FAuthenticatedAttributesPlain.clone();
		FEncodedValue = Source.FEncodedValue.clone();
	}

	/** The SignerInfo encoding (DER). */
	byte[] encode()
	{
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		// For example, with a subject key identifier issuer and FVersion 1, the version written is
		// 3.
		int version = FIssuer.getIssuerType() == TSBPKCS7IssuerType.itSubjectKeyIdentifier ? 3 : FVersion;
		items.add(SBASN1.writeInteger(version, (byte)2));
		items.add(FIssuer.encode(0x80));
		items.add(SBPKCS7.encodeAlgorithm(FDigestAlgorithm, FDigestAlgorithmParams, true));
		// The signed attributes are optional, so the [0] element is left out entirely when the
		// list is empty.
		if (FAuthenticatedAttributes.getCount() > 0)
			items.add(FAuthenticatedAttributes.encode(0xA0));
		items.add(SBPKCS7.encodeAlgorithm(FDigestEncryptionAlgorithm, FDigestEncryptionAlgorithmParams, true));
		items.add(SBASN1.writeOctetString(FEncryptedDigest));
		// The unsigned attributes are left out the same way, as the [1] element.
		if (FUnauthenticatedAttributes.getCount() > 0)
			items.add(FUnauthenticatedAttributes.encode(0xA1));
		// The elements are added in the order the SignerInfo SEQUENCE requires, so reordering the
		// adds above would corrupt the encoding.
		return SBPKCS7Utils.seq(items.toArray(new byte[0][]));
	}
}
