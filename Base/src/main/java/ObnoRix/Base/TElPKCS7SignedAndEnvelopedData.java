/*
 * Combines recipients, encrypted content and signers in one SEQUENCE. encode builds the
 * digest-algorithm set from the signers, one entry per signer with repeats kept, and writes
 * optional certificates [0] and CRLs [1] before the signer set. load reads the version, recipients
 * and content from fixed positions, scans context-tagged fields, and takes the last element as the
 * signer set. Recipients, signers, the content and both stores are owned here and freed in
 * Destroy.
 */
package ObnoRix.Base;

/**
 * PKCS#7 SignedAndEnvelopedData (RFC 2315, 11): encrypted content with its recipients, and the
 * signers of the content with their certificates and CRLs.
 */
public class TElPKCS7SignedAndEnvelopedData extends TSBBaseObject
{
	/**
	 * A new object starts at version 1.
	 */
	protected int FVersion = 1;
	protected final java.util.ArrayList<TElPKCS7Recipient> FRecipients = new java.util.ArrayList<TElPKCS7Recipient>();
	protected final java.util.ArrayList<TElPKCS7Signer> FSigners = new java.util.ArrayList<TElPKCS7Signer>();
	protected TElPKCS7EncryptedContent FEncryptedContent = new TElPKCS7EncryptedContent();
	protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();
	protected TElMemoryCRLStorage FCRLs = new TElMemoryCRLStorage();
	protected boolean FUseUndefSize = true;

	public TElPKCS7SignedAndEnvelopedData()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		clearItems();
		FEncryptedContent.Free();
		FCertificates.Free();
		FCRLs.Free();
		super.Destroy();
	}

	void clearItems()
	{
		for (TElPKCS7Recipient r : FRecipients)
			r.Free();
		FRecipients.clear();
		for (TElPKCS7Signer s : FSigners)
			s.Free();
		FSigners.clear();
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
		return FRecipients.size() - 1;
	}

	public TElPKCS7Recipient getRecipient(int Index)
	{
		return FRecipients.get(Index);
	}

	public int getRecipientCount()
	{
		return FRecipients.size();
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

	public TElPKCS7EncryptedContent getEncryptedContent()
	{
		return FEncryptedContent;
	}

	public TElMemoryCertStorage getCertificates()
	{
		return FCertificates;
	}

	public TElMemoryCRLStorage getCRLs()
	{
		return FCRLs;
	}

	void setUseUndefSize(boolean Value)
	{
		FUseUndefSize = Value;
	}

	byte[] encode()
	{
		java.util.List<byte[]> digestAlgs = new java.util.ArrayList<byte[]>();
		// For example, two signers that use the same digest algorithm produce two identical
		// entries in the digest set; unlike the SignedData encoder, repeats are not removed.
		byte[][] signers = new byte[FSigners.size()][];
		for (int i = 0; i < signers.length; i++)
		{
			digestAlgs.add(SBPKCS7.encodeAlgorithm(FSigners.get(i).getDigestAlgorithm(), FSigners.get(i).getDigestAlgorithmParams(), true));
			signers[i] = FSigners.get(i).encode();
		}
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		items.add(SBASN1.writeInteger(FVersion, (byte)2));
		items.add(SBPKCS7.encodeRecipients(FRecipients));
		items.add(SBPKCS7Utils.setOf(0x31, digestAlgs));
		items.add(FEncryptedContent.encode(FUseUndefSize));
		if (FCertificates.getCount() > 0)
			items.add(SBPKCS7Utils.tlv(0xA0, SBPKCS7.encodeCertificates(FCertificates)));
		if (FCRLs.getCount() > 0)
		{
			byte[][] crls = new byte[FCRLs.getCount()][];
			for (int i = 0; i < crls.length; i++)
				crls[i] = FCRLs.getCRL(i).getCRLBinary();
			// Each CRL is written from its stored binary, and all of them go into one 0xA1 field.
			items.add(SBPKCS7Utils.tlv(0xA1, crls));
		}
		items.add(SBPKCS7Utils.tlv(0x31, signers));
		return SBPKCS7Utils.constructed(0x30, FUseUndefSize, items.toArray(new byte[0][]));
	}

	int load(byte[] Source, TElASN1CustomTag Tag)
	{
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		// At least five elements are required: version, recipients, digest algorithms, content and
		// signers.
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() < 5))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_SIGNED_AND_ENVELOPED_DATA;
		// Because the collections are cleared first, a failed load leaves partial data rather than
		// the previous contents.
		clearItems();
		FCertificates.clear();
		FCRLs.clear();
		FVersion = SBPKCS7Utils.readInteger(seq.getField(0));
		int r = SBPKCS7.loadRecipients(seq.getField(1), FRecipients);
		if (r != 0)
			return r;
		// The content is read from index 3. Index 2, the digest-algorithm set, is not read back.
		if (!FEncryptedContent.load(seq.getField(3)))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_ENCRYPTED_CONTENT_INFO;
		int idx = 4;
		// The scan stops before the last element, so the signer set is never read as a certificate
		// or CRL field. For example, with six elements only index 4 is examined.
		while ((idx < seq.getCount() - 1) && ((seq.getField(idx).getTagId() & 0xC0) == 0x80))
		{
			// Tag number 0 holds certificates; any other context tag number is treated as a CRL
			// set.
			if ((seq.getField(idx).getTagId() & 0x1F) == 0)
				SBPKCS7.loadCertificates(Source, seq.getField(idx), FCertificates);
			else
			{
				TElASN1ConstrainedTag set = SBPKCS7Utils.cons(seq.getField(idx));
				for (int i = 0; (set != null) && (i < set.getCount()); i++)
				{
					TElCertificateRevocationList crl = new TElCertificateRevocationList();
					// A CRL that fails to load is skipped without raising an error and is not
					// added.
					if (crl.loadFromBuffer(SBPKCS7Utils.raw(Source, set.getField(i))) == 0)
						FCRLs.add(crl);
				}
			}
			idx++;
		}
		TElASN1ConstrainedTag signers = SBPKCS7Utils.cons(seq.getField(seq.getCount() - 1));
		if (signers == null)
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_SIGNED_AND_ENVELOPED_DATA;
		for (int i = 0; i < signers.getCount(); i++)
		{
			TElPKCS7Signer s = new TElPKCS7Signer();
			// The first failing signer stops the load: it is freed and its code is returned, while
			// signers loaded before it stay in FSigners.
			r = SBPKCS7.loadSignerInfo(Source, signers.getField(i), s);
			if (r != 0)
			{
				s.Free();
				return r;
			}
			FSigners.add(s);
		}
		return 0;
	}
}
