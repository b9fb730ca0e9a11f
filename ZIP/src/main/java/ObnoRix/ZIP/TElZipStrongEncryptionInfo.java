package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Represents the type encapsulation of the ZipArchive item's Strong Encryption Extension. 
 * It is used to manage Strong Encryption settings.
 */
public class TElZipStrongEncryptionInfo extends TObject
{
	/**
	 * Specifies the encryption algorithm to use.
	 */
	public final int getEncryptionAlgorithm(){
		int result = 0;
		result = FStrongEncryptionExtension.getAlgorithmID();
		return result;
	}

	/**
	 * Setting the algorithm always overwrites the key length, so a non-default length must be set
	 * through setKeyLength after this call, not before.
	 */
	public final void setEncryptionAlgorithm(int Value){
		FStrongEncryptionExtension.setAlgorithmID(Value);
		// the key length (in bits) follows from the algorithm ID
		switch (Value)
		{
			case SBZipUtils.ZIP_ENCRYPTION_DES:
			case SBZipUtils.ZIP_ENCRYPTION_RC2_OLD:
			case SBZipUtils.ZIP_ENCRYPTION_RC2_NEW:
			{
				FStrongEncryptionExtension.setKeyLength(64);
				break;
			}
			case SBZipUtils.ZIP_ENCRYPTION_3DES168:
			case SBZipUtils.ZIP_ENCRYPTION_AES192:
			{
				FStrongEncryptionExtension.setKeyLength(192);
				break;
			}
			case SBZipUtils.ZIP_ENCRYPTION_AES256:
			{
				FStrongEncryptionExtension.setKeyLength(256);
				break;
			}
			// Any algorithm ID not listed above, including unknown ones, gets a 128-bit key
			// length.
			default:
			{
				FStrongEncryptionExtension.setKeyLength(128);
				break;
			}
		}
	}

	/**
	 * Specifies the encryption key length (in bits).
	 */
	public final int getKeyLength(){
		int result = 0;
		result = FStrongEncryptionExtension.getKeyLength();
		return result;
	}

	public final void setKeyLength(int Value){
			FStrongEncryptionExtension.setKeyLength(Value);
	}

	/**
	 * Gets/sets password-based encryption.
	 * 
	 * In this mode the entry is encrypted with the key
	 * derived from one or several passwords.
	 */
	public final boolean getUsePassword(){
		boolean result = false;
		// Bit 1 of the extension flags marks password mode; the setter changes only that bit and
		// leaves the other flags as they are.
		if ((FStrongEncryptionExtension.getFlags() & SBZipUtils.ZIP_STRONG_ENCR_PASSWORD_NEEDED) == 0)
			result = false;
		else
			result = true;
		return result;
	}

	public final void setUsePassword(boolean Value){
		if (!Value)
			FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() & (~SBZipUtils.ZIP_STRONG_ENCR_PASSWORD_NEEDED));
		else
			FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() | SBZipUtils.ZIP_STRONG_ENCR_PASSWORD_NEEDED);
	}

	/**
	 * Gets/sets certificate-based encryption.
	 * 
	 * In this mode random session keys are protected by the entry recipients' public
	 * keys, and these keys are used to encrypt entries.
	 */
	public final boolean getUseCertificates(){
		boolean result = false;
		// Bit 2 marks certificate mode and is independent of bit 1, so password and certificate
		// modes can both be on.
		if ((FStrongEncryptionExtension.getFlags() & SBZipUtils.ZIP_STRONG_ENCR_CERTIFICATE_NEEDED) == 0)
			result = false;
		else
			result = true;
		return result;
	}

	public final void setUseCertificates(boolean Value){
		if (!Value)
			FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() & (~SBZipUtils.ZIP_STRONG_ENCR_CERTIFICATE_NEEDED));
		else
			FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() | SBZipUtils.ZIP_STRONG_ENCR_CERTIFICATE_NEEDED);
	}

	/**
	 * Enables using OAEP padding mode when encrypting or decrypting data via public/private keys.
	 * OAEP is in use while the 0x100 flag is cleared.
	 */
	public final boolean getUseOAEP(){
		// This bit is inverted: set means OAEP is off, so a zero flags word reports OAEP as in
		// use.
		boolean result = false;
		if ((FStrongEncryptionExtension.getFlags() & SBZipUtils.ZIP_STRONG_ENCR_NO_OAEP) != 0)
			result = false;
		else
			result = true;
		return result;
	}

	/**
	 * Inverse mapping: false sets 0x100 and true clears it.
	 */
	public final void setUseOAEP(boolean Value){
		if (!Value)
			FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() | SBZipUtils.ZIP_STRONG_ENCR_NO_OAEP);
		else
			FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() & (~SBZipUtils.ZIP_STRONG_ENCR_NO_OAEP));
	}

	public final boolean getUse3DES(){
		boolean result = false;
		if ((FStrongEncryptionExtension.getFlags() & SBZipUtils.ZIP_STRONG_ENCR_USE_3DES) == 0)
			result = false;
		else
			result = true;
		return result;
	}

	public final void setUse3DES(boolean Value){
		if (!Value)
			FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() & (~SBZipUtils.ZIP_STRONG_ENCR_USE_3DES));
		else
			FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() | SBZipUtils.ZIP_STRONG_ENCR_USE_3DES);
	}

	
	protected TElZipEntityStrongEncryptionExtension FStrongEncryptionExtension = 
		new TElZipEntityStrongEncryptionExtension();

	@Override
	public void Destroy()
	{
		Object[] extensionRef = new Object[]{FStrongEncryptionExtension};
		// Passing the field through a one-element array lets freeAndNil replace the reference; the
		// result is then written back to the field.
		SBUtils.freeAndNil(extensionRef);
		FStrongEncryptionExtension = (TElZipEntityStrongEncryptionExtension)extensionRef[0];
		super.Destroy();
	}

	public final void assign(TElZipStrongEncryptionInfo Source)
	{
		// Copies the extension state from Source; Source must not be null.
		FStrongEncryptionExtension.assign(Source.FStrongEncryptionExtension);
	}

}
