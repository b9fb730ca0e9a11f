package ObnoRix.Office;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

/**
 * Base for the encryption handlers of OpenXML packages (MS-OFFCRYPTO standard and agile
 * encryption): the package is kept encrypted in the EncryptedPackage stream of a compound file,
 * described by its EncryptionInfo stream and the DataSpaces storage.
 */
public abstract class TElOfficeOpenXMLCustomEncryptionHandler extends TElOfficeCustomEncryptionHandler
{
	public TElOfficeOpenXMLCustomEncryptionHandler(TSBBaseObject Owner)
	{
		super(Owner);
	}

	public TElOfficeOpenXMLCustomEncryptionHandler()
	{
	}

	/**
	 * Reads the EncryptionInfo stream.
	 */
	protected abstract void loadFromStream(TElStream Stream);

	/**
	 * Writes the EncryptionInfo stream.
	 */
	protected abstract void saveToStream(TElStream Stream);

	/**
	 * The version the EncryptionInfo stream starts with (3.2 or 4.2 standard, 4.4 agile).
	 */
	protected abstract TSBOfficeVersion getEncryptionVersionInfo();

	/**
	 * Writes the Primary stream of the DataSpaces\TransformInfo\StrongEncryptionTransform storage
	 * after its TransformInfoHeader.
	 */
	protected abstract void writeEncryptionTransformInfo(TElStream Stream);

	/**
	 * Decrypts the EncryptedPackage stream Source into Dest.
	 */
	protected abstract void decryptStream(TElStream Source, TElStream Dest);

	/**
	 * Encrypts the package in Source, from its position on, into the EncryptedPackage stream Dest.
	 */
	protected abstract void encryptStream(TElStream Source, TElStream Dest);
}
