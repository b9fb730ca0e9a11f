package ObnoRix.Office;

import ObnoRix.Base.ArrayList;

/**
 * Office unit: the registry of encryption and signature handler classes, through which opened
 * documents find the handler for the encryption version or signature type they hold, and the
 * shared workbook check.
 */
public final class SBOffice
{
	static ArrayList SecurityHandlers = new ArrayList();
	static long G_TickCounter = 0;

	static
	{
		// the handlers of this library register when the security unit starts
		SBOfficeSecurity.initialize();
	}

	/**
	 * Counts a protected operation.
	 */
	static synchronized void tickCounter()
	{
		G_TickCounter++;
	}

	public static synchronized void registerSecurityHandler(Class<? extends TElOfficeCustomSecurityHandler> HandlerClass)
	{
		if (SecurityHandlers.indexOf(HandlerClass) >= 0)
			throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_SECURITY_HANDLER_ALREADY_REGISTERED, "Security handler already registered");
		SecurityHandlers.add(HandlerClass);
	}

	public static synchronized void unregisterSecurityHandler(Class<? extends TElOfficeCustomSecurityHandler> HandlerClass)
	{
		int i = SecurityHandlers.indexOf(HandlerClass);
		if (i < 0)
			throw new EElOfficeDocumentError(733185, "Security handler not found");
		SecurityHandlers.removeAt(i);
	}

	/**
	 * A new instance of the first registered handler of class Base that supports the encryption
	 * Version in documents of format Format; null if none does.
	 */
	static synchronized TElOfficeCustomSecurityHandler findEncryptionHandler(Class<?> Base, TSBOfficeVersion Version, TSBOfficeDocumentFormat Format)
	{
		for (int i = 0; i < SecurityHandlers.getCount(); i++)
		{
			Class<? extends TElOfficeCustomSecurityHandler> c = (Class<? extends TElOfficeCustomSecurityHandler>) SecurityHandlers.getItem(i);
			if (Base.isAssignableFrom(c) && TElOfficeCustomSecurityHandler.isEncryptionVersionSupported(c, Version, Format))
				return TElOfficeCustomSecurityHandler.create(c);
		}
		return null;
	}

	/**
	 * A new instance of the first registered handler of class Base that supports signatures of
	 * type SigType in documents of format Format; null if none does.
	 */
	static synchronized TElOfficeCustomSecurityHandler findSignatureHandler(Class<?> Base, String SigType, TSBOfficeDocumentFormat Format)
	{
		for (int i = 0; i < SecurityHandlers.getCount(); i++)
		{
			Class<? extends TElOfficeCustomSecurityHandler> c = (Class<? extends TElOfficeCustomSecurityHandler>) SecurityHandlers.getItem(i);
			if (Base.isAssignableFrom(c) && TElOfficeCustomSecurityHandler.isSignatureTypeSupported(c, SigType, Format))
				return TElOfficeCustomSecurityHandler.create(c);
		}
		return null;
	}

	public static TElOfficeBinaryCustomEncryptionHandler getBinaryEncryptionHandler(TSBOfficeVersion Version)
	{
		return (TElOfficeBinaryCustomEncryptionHandler) findEncryptionHandler(TElOfficeBinaryCustomEncryptionHandler.class, Version, TSBOfficeDocumentFormat.dfBinary);
	}

	public static TElOfficeOpenXMLCustomEncryptionHandler getOpenXMLEncryptionHandler(TSBOfficeVersion Version)
	{
		return (TElOfficeOpenXMLCustomEncryptionHandler) findEncryptionHandler(TElOfficeOpenXMLCustomEncryptionHandler.class, Version, TSBOfficeDocumentFormat.dfOpenXML);
	}

	public static TElOpenOfficeCustomEncryptionHandler getOpenDocumentEncryptionHandler(TSBOfficeVersion Version)
	{
		return (TElOpenOfficeCustomEncryptionHandler) findEncryptionHandler(TElOpenOfficeCustomEncryptionHandler.class, Version, TSBOfficeDocumentFormat.dfOpenDocument);
	}

	public static TElOfficeBinaryCustomSignatureHandler getBinarySignatureHandler(String SigType)
	{
		return (TElOfficeBinaryCustomSignatureHandler) findSignatureHandler(TElOfficeBinaryCustomSignatureHandler.class, SigType, TSBOfficeDocumentFormat.dfBinary);
	}

	/**
	 * RelType is the type of the relationship from the signature origin part to the signature
	 * part; Format tells OpenXML from XPS.
	 */
	public static TElOfficeOpenXMLCustomSignatureHandler getOpenXMLSignatureHandler(String RelType, TSBOfficeDocumentFormat Format)
	{
		return (TElOfficeOpenXMLCustomSignatureHandler) findSignatureHandler(TElOfficeOpenXMLCustomSignatureHandler.class, RelType, Format);
	}

	/**
	 * Namespace is that of the document-signatures root element of the signatures file.
	 */
	public static TElOpenOfficeCustomSignatureHandler getOpenDocumentSignatureHandler(String Namespace)
	{
		return (TElOpenOfficeCustomSignatureHandler) findSignatureHandler(TElOpenOfficeCustomSignatureHandler.class, Namespace, TSBOfficeDocumentFormat.dfOpenDocument);
	}

	/**
	 * A workbook that is shared for editing keeps the "User Names" and "Revision Log" streams next
	 * to the Workbook stream.
	 */
	public static boolean isSharedWorkbook(TElCompoundFileStorage Storage)
	{
		return Storage.getRootEntry().streamExists("User Names") || Storage.getRootEntry().streamExists("Revision Log");
	}
}
