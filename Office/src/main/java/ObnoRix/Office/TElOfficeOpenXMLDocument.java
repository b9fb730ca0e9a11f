package ObnoRix.Office;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBLicenseType;

import org.freepascal.rtl.system;

/**
 * An OpenXML document (Word, Excel, PowerPoint package). Besides signing, it can be written
 * encrypted: the package goes into the EncryptedPackage stream of a compound file together with
 * the EncryptionInfo stream and the DataSpaces storage that MS-OFFCRYPTO describes.
 */
public class TElOfficeOpenXMLDocument extends TElOfficeOpenXMLPackage
{
	protected TElOfficeCustomEncryptionHandler FEncryptionHandler;

	/**
	 * An OpenXML document can always be encrypted (into a new stream).
	 */
	@Override
	public boolean getEncryptable()
	{
		return true;
	}

	public TElOfficeCustomEncryptionHandler getEncryptionHandler()
	{
		return FEncryptionHandler;
	}

	/**
	 * The handler stays the caller's.
	 */
	public void setEncryptionHandler(TElOfficeCustomEncryptionHandler Value)
	{
		FEncryptionHandler = Value;
	}

	/**
	 * The main part of the document (word/document.xml and the like), which the package
	 * relationship of type officeDocument names.
	 */
	public final TElOfficePackagePart getOfficeDocumentPart()
	{
		return getPackageRelatedPartByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
	}

	/**
	 * Writes the document, encrypted with the encryption handler, to NewStream as a compound file.
	 * This document is not changed.
	 */
	public final void encryptTo(TElStream NewStream)
	{
		TElOfficeOpenXMLCustomEncryptionHandler Handler;
		TElCompoundFileStorage Storage;
		TElCompoundFileVirtualStream VS;
		TElStream PackageStream;

		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
			SBOffice.tickCounter();
		if (FPackage == null)
			throw new EElOfficeDocumentError(733195, "Document is not opened");
		if (getSignatureHandlerCount() > 0)
			throw new EElOfficeDocumentError(733216, "Cannot encrypt signed document");
		if (!(FEncryptionHandler instanceof TElOfficeOpenXMLCustomEncryptionHandler))
			throw new EElOfficeDocumentError(733202, "Invalid encryption handler");
		Handler = (TElOfficeOpenXMLCustomEncryptionHandler) FEncryptionHandler;

		Storage = new TElCompoundFileStorage();
		try
		{
			Storage.createNew(NewStream, 3);
			writeDataSpaces(Storage.getRootEntry(), Handler);
			// the package data, with the changes made so far
			PackageStream = FPackage.getZipPackageStream();
			try
			{
				VS = Storage.getRootEntry().createStream("EncryptedPackage").getStream();
				try
				{
					Handler.encryptStream(PackageStream, VS);
				}
				finally
				{
					VS.close();
				}
			}
			finally
			{
				FPackage.closeZipPackageStream();
			}
			// written after the package, whose encryption completes the description (agile
			// encryption keeps the integrity values there)
			VS = Storage.getRootEntry().createStream("EncryptionInfo").getStream();
			TElOfficeEncryptionInfo EncInfo = new TElOfficeEncryptionInfo();
			try
			{
				EncInfo.setEncryptionVersionInfo(Handler.getEncryptionVersionInfo());
				EncInfo.saveToStream(VS);
				Handler.saveToStream(VS);
			}
			finally
			{
				EncInfo.Free();
				VS.close();
			}
		}
		finally
		{
			Object[] StorageRef = new Object[] { Storage };
			SBUtils.freeAndNil(StorageRef);
		}
	}

	/**
	 * The \006DataSpaces storage: the EncryptedPackage stream is in the StrongEncryptionDataSpace,
	 * which applies the StrongEncryptionTransform.
	 */
	final void writeDataSpaces(TElCompoundFileStorageEntry Root, TElOfficeOpenXMLCustomEncryptionHandler Handler)
	{
		TElCompoundFileStorageEntry DataSpaces = Root.createSubStorage("\u0006DataSpaces");
		TElCompoundFileVirtualStream VS;

		VS = DataSpaces.createStream("Version").getStream();
		TElOfficeDataSpaceVersionInfo VersionInfo = new TElOfficeDataSpaceVersionInfo();
		try
		{
			VersionInfo.saveToStream(VS);
		}
		finally
		{
			VersionInfo.Free();
			VS.close();
		}

		VS = DataSpaces.createStream("DataSpaceMap").getStream();
		TElOfficeDataSpaceMap Map = new TElOfficeDataSpaceMap();
		try
		{
			TElOfficeDataSpaceMapEntry MapEntry = new TElOfficeDataSpaceMapEntry();
			TElOfficeDataSpaceReferenceComponent Ref = new TElOfficeDataSpaceReferenceComponent();
			Ref.setReferenceComponentType(0);
			Ref.setReferenceComponent("EncryptedPackage");
			MapEntry.add(Ref);
			MapEntry.setDataSpaceName("StrongEncryptionDataSpace");
			Map.add(MapEntry);
			Map.saveToStream(VS);
		}
		finally
		{
			Map.Free();
			VS.close();
		}

		VS = DataSpaces.createSubStorage("DataSpaceInfo").createStream("StrongEncryptionDataSpace").getStream();
		TElOfficeDataSpaceDefinition Definition = new TElOfficeDataSpaceDefinition();
		try
		{
			Definition.add("StrongEncryptionTransform");
			Definition.saveToStream(VS);
		}
		finally
		{
			Definition.Free();
			VS.close();
		}

		VS = DataSpaces.createSubStorage("TransformInfo").createSubStorage("StrongEncryptionTransform").createStream("\u0006Primary").getStream();
		TElOfficeTransformInfoHeader Header = new TElOfficeTransformInfoHeader();
		try
		{
			TSBOfficeVersion Version = new TSBOfficeVersion();
			Version.Major = 1;
			Version.Minor = 0;
			Header.setTransformType(1);
			Header.setTransformID("{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}");
			Header.setTransformName("Microsoft.Container.EncryptionTransform");
			Header.setReaderVersion(Version);
			Header.setUpdaterVersion(Version);
			Header.setWriterVersion(Version);
			Header.saveToStream(VS);
			Handler.writeEncryptionTransformInfo(VS);
		}
		finally
		{
			Header.Free();
			VS.close();
		}
	}
}
