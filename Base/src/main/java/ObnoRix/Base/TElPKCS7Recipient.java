/*
 * Holds one key-transport recipient entry and converts it to and from a four-element SEQUENCE. The
 * owned issuer object names the recipient's certificate; when it uses a key identifier, it is
 * encoded with implicit tag 0x80. Setters copy arrays and turn null into an empty array.
 */
package ObnoRix.Base;

/**
 * A KeyTransRecipientInfo of CMS EnvelopedData/AuthenticatedData (RFC 5652, 6.2.1): the recipient's
 * certificate identifier, the key encryption algorithm and the content-encryption key encrypted with
 * the recipient's public key.
 */
public class TElPKCS7Recipient extends TSBBaseObject
{
	protected int FVersion = 0;
	protected TElPKCS7Issuer FIssuer = new TElPKCS7Issuer();
	protected byte[] FKeyEncryptionAlgorithm = new byte[0];
	protected byte[] FKeyEncryptionAlgorithmParams = new byte[0];
	protected byte[] FEncryptedKey = new byte[0];

	public TElPKCS7Recipient()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		FIssuer.Free();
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

	public byte[] getKeyEncryptionAlgorithm()
	{
		return FKeyEncryptionAlgorithm;
	}

	public void setKeyEncryptionAlgorithm(byte[] Value)
	{
		FKeyEncryptionAlgorithm = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getKeyEncryptionAlgorithmParams()
	{
		return FKeyEncryptionAlgorithmParams;
	}

	public void setKeyEncryptionAlgorithmParams(byte[] Value)
	{
		FKeyEncryptionAlgorithmParams = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getEncryptedKey()
	{
		return FEncryptedKey;
	}

	public void setEncryptedKey(byte[] Value)
	{
		FEncryptedKey = Value == null ? new byte[0] : Value.clone();
	}

	byte[] encode()
	{
		// The written version follows the identifier kind. A key-identifier recipient is written
		// as version 2 whatever FVersion holds; an issuer-and-serial recipient is written with
		// FVersion as stored.
		int version = FIssuer.getIssuerType() == TSBPKCS7IssuerType.itSubjectKeyIdentifier ? 2 : FVersion;
		return SBPKCS7Utils.seq(SBASN1.writeInteger(version, (byte)2), FIssuer.encode(0x80),
			SBPKCS7.encodeAlgorithm(FKeyEncryptionAlgorithm, FKeyEncryptionAlgorithmParams, true),
			SBASN1.writeOctetString(FEncryptedKey));
	}

	/** Reads a KeyTransRecipientInfo; false for another kind of RecipientInfo or bad data. */
	boolean load(TElASN1CustomTag Tag)
	{
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() != 4))
			return false;
		// Fields read before a later failure, such as the version or the issuer, stay changed; a
		// failed load does not restore the earlier values.
		FVersion = SBPKCS7Utils.readInteger(seq.getField(0));
		if (!FIssuer.load(seq.getField(1)))
			return false;
		byte[][] alg = new byte[1][];
		byte[][] par = new byte[1][];
		if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(2), alg, par, false) != 0)
			return false;
		FKeyEncryptionAlgorithm = alg[0];
		FKeyEncryptionAlgorithmParams = par[0];
		byte[] key = SBPKCS7Utils.octets(seq.getField(3));
		// A null result from octets fails the load and leaves the previous FEncryptedKey in place.
		if (key == null)
			return false;
		FEncryptedKey = key;
		return true;
	}
}
