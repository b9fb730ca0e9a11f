package ObnoRix.Office;

import org.freepascal.rtl.TObject;

/**
 * A key encryptor of agile encryption: it wraps the intermediate key for one way of opening the
 * document (a password, a certificate) and unwraps it again. FUserInfoChecked and FUserInfoValid
 * remember whether the user's secret was checked and found right.
 */
public abstract class TElOfficeOpenXMLKeyEncryptor extends TObject
{
	protected TElOfficeOpenXMLAgileEncryptionHandler FHandler;
	protected boolean FUserInfoChecked;
	protected boolean FUserInfoValid;

	public TElOfficeOpenXMLKeyEncryptor(TElOfficeOpenXMLAgileEncryptionHandler Handler)
	{
		super();
		FHandler = Handler;
	}

	public TElOfficeOpenXMLKeyEncryptor()
	{
	}

	protected abstract void encryptEncryptionKey(byte[] Key);

	protected abstract byte[] decryptEncryptionKey();

	protected abstract TElOfficeXMLKeyEncryptor createXMLKeyEncryptor();

	protected abstract void loadFromXMLKeyEncryptor(TElOfficeXMLKeyEncryptor KeyEncryptor);
}
