/*
 * Wraps an encrypted-content block and a version number in one SEQUENCE. Both encode and load
 * delegate the content to the owned TElPKCS7EncryptedContent, and the undefined-size flag stored
 * here is passed on to the content when encoding.
 */
package ObnoRix.Base;

/**
 * CMS EncryptedData (RFC 5652, 8): content encrypted with a key the parties already share.
 */
public class TElPKCS7EncryptedData extends TSBBaseObject
{
	protected int FVersion = 0;
	protected TElPKCS7EncryptedContent FEncryptedContent = new TElPKCS7EncryptedContent();
	protected boolean FUseUndefSize = true;

	public TElPKCS7EncryptedData()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		FEncryptedContent.Free();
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
		return SBPKCS7Utils.constructed(0x30, FUseUndefSize, SBASN1.writeInteger(FVersion, (byte)2), FEncryptedContent.encode(FUseUndefSize));
	}

	int load(byte[] Source, TElASN1CustomTag Tag)
	{
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		// At least two elements are required, and any elements after the content are ignored. A
		// failure inside the content returns its own error code, which is distinct from the
		// structural one.
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() < 2))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_ENCRYPTED_DATA;
		FVersion = SBPKCS7Utils.readInteger(seq.getField(0));
		if (!FEncryptedContent.load(seq.getField(1)))
			return SBPKCS7.SB_PKCS7_ERROR_INVALID_ENCRYPTED_CONTENT_INFO;
		return 0;
	}
}
