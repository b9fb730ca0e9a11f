/*
 * Builds and reads an enveloped message made of a version, optional originator certificates, a
 * recipient set, encrypted content and optional unprotected attributes, in that order. Recipients,
 * the encrypted content, the certificate store and the attributes are owned here and freed in
 * Destroy. load clears the collections first, then walks the SEQUENCE with a moving index because
 * the originator field may be absent, which shifts every later position by one.
 */
package ObnoRix.Base;

/**
 * CMS EnvelopedData (RFC 5652, 6.1): the recipients (key transport) and the encrypted content.
 */
public class TElPKCS7EnvelopedData extends TSBBaseObject
{
	protected int FVersion = 0;
	protected final java.util.ArrayList<TElPKCS7Recipient> FRecipients = new java.util.ArrayList<TElPKCS7Recipient>();
	protected TElPKCS7EncryptedContent FEncryptedContent = new TElPKCS7EncryptedContent();
	protected TElMemoryCertStorage FOriginatorCertificates = new TElMemoryCertStorage();
	protected TElPKCS7Attributes FUnprotectedAttributes = new TElPKCS7Attributes();
	protected boolean FUseUndefSize = true;

	public TElPKCS7EnvelopedData()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		clearRecipients();
		FEncryptedContent.Free();
		FOriginatorCertificates.Free();
		FUnprotectedAttributes.Free();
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

	public int addRecipient()
	{
		FRecipients.add(new TElPKCS7Recipient());
		// Returns the index of the new, empty recipient, which callers then fill through
		// getRecipient.
		return FRecipients.size() - 1;
	}

	public boolean removeRecipient(int Index)
	{
		if ((Index < 0) || (Index >= FRecipients.size()))
			return false;
		// The removed recipient is freed, so any reference a caller still holds to it can no
		// longer be used.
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

	public TElPKCS7EncryptedContent getEncryptedContent()
	{
		return FEncryptedContent;
	}

	void setUseUndefSize(boolean Value)
	{
		FUseUndefSize = Value;
	}

	byte[] encode()
	{
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		items.add(SBASN1.writeInteger(FVersion, (byte)2));
		if (FOriginatorCertificates.getCount() > 0)
			items.add(SBPKCS7Utils.tlv(0xA0, SBPKCS7Utils.tlv(0xA0, SBPKCS7.encodeCertificates(FOriginatorCertificates))));
		items.add(SBPKCS7.encodeRecipients(FRecipients));
		items.add(FEncryptedContent.encode(FUseUndefSize));
		if (FUnprotectedAttributes.getCount() > 0)
			items.add(FUnprotectedAttributes.encode(0xA1));
		return SBPKCS7Utils.constructed(0x30, FUseUndefSize, items.toArray(new byte[0][]));
	}

	int load(byte[] Source, TElASN1CustomTag Tag)
	{
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() < 3))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_ENVELOPED_DATA;
		clearRecipients();
		FOriginatorCertificates.clear();
		FUnprotectedAttributes.clear();
		FVersion = SBPKCS7Utils.readInteger(seq.getField(0));
		int idx = 1;
		// For example, with originator info present the fields are version, [0], recipients and
		// content. idx then becomes 2, so the count check below needs at least four elements.
		if ((seq.getField(idx).getTagId() & 0xFF) == 0xA0)
		{
			SBPKCS7.loadCertificates(Source, SBPKCS7.findImplicit(seq.getField(idx), 0), FOriginatorCertificates);
			idx++;
		}
		if (seq.getCount() < idx + 2)
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_ENVELOPED_DATA;
		// Recipient errors are returned exactly as loadRecipients gives them, not mapped to the
		// enveloped-data code.
		int r = SBPKCS7.loadRecipients(seq.getField(idx), FRecipients);
		if (r != 0)
			return r;
		if (!FEncryptedContent.load(seq.getField(idx + 1)))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_ENCRYPTED_CONTENT_INFO;
		idx += 2;
		// Any element after the content that is not tagged 0xA1 is ignored.
		if ((idx < seq.getCount()) && ((seq.getField(idx).getTagId() & 0xFF) == 0xA1))
			SBPKCS7Utils.processAttributes(seq.getField(idx), FUnprotectedAttributes);
		return 0;
	}
}
