package ObnoRix.Base;

/**
 * Names the certificate of a signer or recipient (RFC 5652 SignerIdentifier/RecipientIdentifier):
 * by the issuer name and serial number, or by the subject key identifier.
 */
public class TElPKCS7Issuer extends TSBBaseObject
{
	protected TElRelativeDistinguishedName FIssuer = new TElRelativeDistinguishedName();
	protected byte[] FSerialNumber = new byte[0];
	protected byte[] FSubjectKeyIdentifier = new byte[0];
	protected TSBPKCS7IssuerType FIssuerType = TSBPKCS7IssuerType.itIssuerAndSerialNumber;

	public TElPKCS7Issuer()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		FIssuer.Free();
		super.Destroy();
	}

	public TElRelativeDistinguishedName getIssuer()
	{
		return FIssuer;
	}

	public byte[] getSerialNumber()
	{
		return FSerialNumber;
	}

	public void setSerialNumber(byte[] Value)
	{
		FSerialNumber = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getSubjectKeyIdentifier()
	{
		return FSubjectKeyIdentifier;
	}

	public void setSubjectKeyIdentifier(byte[] Value)
	{
		FSubjectKeyIdentifier = Value == null ? new byte[0] : Value.clone();
	}

	public TSBPKCS7IssuerType getIssuerType()
	{
		return FIssuerType;
	}

	public void setIssuerType(TSBPKCS7IssuerType Value)
	{
		FIssuerType = Value;
	}

	public void assign(TElPKCS7Issuer Source)
	{
		FIssuer.assign(Source.FIssuer);
		FSerialNumber = Source.FSerialNumber.clone();
		FSubjectKeyIdentifier = Source.FSubjectKeyIdentifier.clone();
		FIssuerType = Source.FIssuerType;
	}

	/** True when Certificate is the one named: same issuer and serial number, or same subject key identifier. */
	boolean matches(TElX509Certificate Certificate)
	{
		if (Certificate == null)
			return false;
		if (FIssuerType == TSBPKCS7IssuerType.itSubjectKeyIdentifier)
		{
			TElCertificateExtensions ext = Certificate.getExtensions();
			return (ext != null) && ((ext.getIncluded() & 2) == 2) && java.util.Arrays.equals(ext.getSubjectKeyIdentifier().getKeyIdentifier(), FSubjectKeyIdentifier);
		}
		return SBPKCS7.sameSerial(Certificate.getSerialNumber(), FSerialNumber) && SBRDN.compareRDN(Certificate.getIssuerRDN(), FIssuer);
	}

	/** Names Certificate by its issuer and serial number. */
	void setFromCertificate(TElX509Certificate Certificate)
	{
		FIssuerType = TSBPKCS7IssuerType.itIssuerAndSerialNumber;
		FIssuer.assign(Certificate.getIssuerRDN());
		FSerialNumber = Certificate.getSerialNumber().clone();
	}

	/** The encoding: IssuerAndSerialNumber, or [ImplicitTag] IMPLICIT the key identifier. */
	byte[] encode(int ImplicitTag)
	{
		if (FIssuerType == TSBPKCS7IssuerType.itSubjectKeyIdentifier)
			return SBPKCS7Utils.tlv(ImplicitTag, FSubjectKeyIdentifier);
		return SBPKCS7Utils.seq(FIssuer.saveToBuffer(), SBASN1.writeInteger(FSerialNumber, (byte)2));
	}

	/** Reads IssuerAndSerialNumber, or a [n] IMPLICIT subject key identifier. */
	boolean load(TElASN1CustomTag Tag)
	{
		if (SBPKCS7Utils.isSeq(Tag))
		{
			TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag)Tag;
			if ((seq.getCount() != 2) || !SBPKCS7Utils.isSeq(seq.getField(0)) || !seq.getField(1).checkType((byte)2, false))
				return false;
			if (!FIssuer.loadFromTag((TElASN1ConstrainedTag)seq.getField(0)))
				return false;
			FSerialNumber = SBPKCS7Utils.content(seq.getField(1)).clone();
			FIssuerType = TSBPKCS7IssuerType.itIssuerAndSerialNumber;
			return true;
		}
		byte[] ski = SBPKCS7Utils.octets(Tag);
		if ((ski == null) || ((Tag.getTagId() & 0xC0) != 0x80))
			return false;
		FSubjectKeyIdentifier = ski.clone();
		FIssuerType = TSBPKCS7IssuerType.itSubjectKeyIdentifier;
		return true;
	}
}
