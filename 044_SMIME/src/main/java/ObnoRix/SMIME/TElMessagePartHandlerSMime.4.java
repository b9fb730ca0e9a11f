package ObnoRix.SMIME;

import ObnoRix.Base.SBChSUnicode;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElMailAddress;
import ObnoRix.MIME.TElMailAddressList;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMessagePartHandler;
import org.freepascal.rtl.TObject;

/**
 * S/MIME part handler: recognises signed and enveloped parts from their MIME headers, reads the
 * sender address from From, and turns the error flags into text.
 */
public class TElMessagePartHandlerSMime extends TElMessagePartHandler
{
	/**
	 * Bit flags read by setError: 1 corrupted, 2 no signature part, 4 no body part, 8 bad
	 * signature, 16 signing certificate mismatch, 32 encrypting certificate mismatch.
	 */
	protected short fErrors;
	// Used to store Crypto Providers
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	//
	// Decryption result
	//
	protected TAnsiStringMIMEStream fDecryptedStream; // see DecoderDecodedPart
	/**
	 * The decoder fields are freed only in Destroy, so they outlive releaseResources.
	 */
	protected TElMessagePart fDecoderDecodedPart;
	protected TElCustomCertStorage fDecoderSignCertStorage;
	protected TElCustomCertStorage fDecoderCryptCertStorage;
	protected TElSMimeType fSMimeType;
	protected TElMemoryCertStorage FIntEncoderSignCertStorage;
	protected TElMemoryCertStorage FIntEncoderCryptCertStorage;
	protected String fBoundary;
	protected boolean fHideContentFields;

	static String isApplicationPkcsDataSMimeTypeEnveloped$$87$cwsEnvelopedData;
	static String isApplicationPkcsDataSMimeTypeSigned$$88$cwsSignedData;
	static String getSenderAddress$$93$cwsFrom;

	protected void  setError()
	{
		short bitIndex;

		// With no S/MIME flag set, the base class builds the error text.
		if (fErrors != 0)
		{
			fErrorText = "";
			// the first decrement wraps around, so every short value from Short.MAX_VALUE down is checked
			bitIndex = Short.MIN_VALUE;
			do
			{
				bitIndex -= 1;
				// The test passes when every bit of bitIndex is set in fErrors, but only the
				// single bits 1 to 32 have messages. Since the loop counts down, text comes out
				// highest flag first: fErrors 9 gives " Invalid signature. Cannot check S/MIME
				// Message. Message was corrupted."
				if (bitIndex == (bitIndex & fErrors))
					switch (bitIndex)
					{
					case 1:
						fErrorText = fErrorText + " Cannot check S/MIME Message. Message was corrupted.";
						break;
					case 2:
						fErrorText = fErrorText + " Signature part not found.";
						break;
					case 4:
						fErrorText = fErrorText + " Body part not found.";
						break;
					case 8:
						fErrorText = fErrorText + " Invalid signature.";
						break;
					case 16:
						fErrorText = fErrorText + " Signing certificate mismatch.";
						break;
					case 32:
						fErrorText = fErrorText + " Encrypting certificate mismatch.";
						break;
					default :
						break;
					}
			}
			while (bitIndex > Short.MIN_VALUE);
		}
		else
			super.setError();
	}

	public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	protected void releaseResources()
	{
		fSMimeType = TElSMimeType.smtUnknown;
		// The one-element array stands in for a by-reference argument, and the slot is copied back
		// so the field holds what freeAndNil left there.
		Object[] signStorageRef = new Object[] { FIntEncoderSignCertStorage };
		SBUtils.freeAndNil(signStorageRef);
		FIntEncoderSignCertStorage = (TElMemoryCertStorage)signStorageRef[0];
		Object[] cryptStorageRef = new Object[] { FIntEncoderCryptCertStorage };
		SBUtils.freeAndNil(cryptStorageRef);
		FIntEncoderCryptCertStorage = (TElMemoryCertStorage)cryptStorageRef[0];
		fHideContentFields = false;
		String[] boundaryRef = new String[] { fBoundary };
		SBUtils.releaseString(boundaryRef);
		fBoundary = boundaryRef[0];
	}

	public static String getDescription__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> cls)
	{
		String result = "";
		result = "SMIME";
		return result;
	}

	public TElMessagePartHandlerSMime(TObject aParams)
	{
		super(aParams);
		clear();
	}

	/**
	 * clear runs before the decoder objects are freed, and super.Destroy runs last.
	 */
	public void Destroy()
	{
		clear();
		Object[] streamRef = new Object[] { fDecryptedStream };
		SBUtils.freeAndNil(streamRef);
		fDecryptedStream = (TAnsiStringMIMEStream)streamRef[0];
		Object[] signStorageRef = new Object[] { fDecoderSignCertStorage };
		SBUtils.freeAndNil(signStorageRef);
		fDecoderSignCertStorage = (TElCustomCertStorage)signStorageRef[0];
		Object[] cryptStorageRef = new Object[] { fDecoderCryptCertStorage };
		SBUtils.freeAndNil(cryptStorageRef);
		fDecoderCryptCertStorage = (TElCustomCertStorage)cryptStorageRef[0];
		Object[] partRef = new Object[] { fDecoderDecodedPart };
		SBUtils.freeAndNil(partRef);
		fDecoderDecodedPart = (TElMessagePart)partRef[0];
		super.Destroy();
	}

	protected final boolean isApplicationPkcsData(TElMessagePart mp)
	{
		String wsContentType = "";
		String wsContentSubType = "";
		TElMessageHeaderField h = null;
		boolean result = false;

		result = false;
		if (mp != null)
		{
			h = mp.getHeader().getField("Content-Type", 0);
			if (h != null)
			{
				wsContentType = mp.getContentType();
				wsContentSubType = mp.getContentSubtype();
				if (((wsContentType != null ? wsContentType.length() : 0) != 0) && ((wsContentSubType != null ? wsContentSubType.length() : 0) != 0))
					if (SBMIME.wideSameText(wsContentType, "application") && (SBMIME.wideSameText(wsContentSubType, "pkcs7-mime") || SBMIME.wideSameText(wsContentSubType, "x-pkcs7-mime")))
						result = true;
			}
		}
		return result;
	}

	protected final boolean isApplicationPkcsDataSMimeType(TElMessagePart mp, String wsSMimeType)
	{
		String wsContentType = "";
		String wsContentSubType = "";
		TElMessageHeaderField h = null;
		String wsParam = "";
		boolean result = false;
		result = false;
		if (mp != null)
		{
			h = mp.getHeader().getField("Content-Type", 0);
			if (h != null)
			{
				wsContentType = mp.getContentType();
				wsContentSubType = mp.getContentSubtype();
				if (((wsContentType != null ? wsContentType.length() : 0) != 0) && ((wsContentSubType != null ? wsContentSubType.length() : 0) != 0))
					if (SBMIME.wideSameText(wsContentType, "application") && (SBMIME.wideSameText(wsContentSubType, "pkcs7-mime") || SBMIME.wideSameText(wsContentSubType, "x-pkcs7-mime")))
					{
						wsParam = h.getParamValue("smime-type");
						if (SBMIME.wideSameText(wsParam, wsSMimeType))
							result = true;
					}
			}
		}
		return result;
	}

	protected final boolean isApplicationPkcsDataSMimeTypeEnveloped(TElMessagePart mp)
	{
		// Same test as isApplicationPkcsData, plus the smime-type parameter must match the given
		// constant.
		boolean result = isApplicationPkcsDataSMimeType(mp, isApplicationPkcsDataSMimeTypeEnveloped$$87$cwsEnvelopedData);
		return result;
	}

	protected final boolean isApplicationPkcsDataSMimeTypeSigned(TElMessagePart mp)
	{
		boolean result = isApplicationPkcsDataSMimeType(mp, isApplicationPkcsDataSMimeTypeSigned$$88$cwsSignedData);
		return result;
	}

	protected final boolean isSMime(TElMessagePart mp)
	{
		String wsContentType = "";
		String wsContentSubType = "";
		TElMessageHeaderField h = null;
		boolean result = false;
		String wsParam = "";
		int iPos = 0;

		result = false;
		if (mp != null)
		{
			// a non-multipart part counts as S/MIME when any of its parents does
			if (!mp.isMultipart())
			{
				// Walks up the parent chain until some parent matches or getParent returns null.
				if (mp.getParent() != null)
				{
					result = isSMime(mp.getParent());
					if (result)
						return result;
				}
			}
			h = mp.getHeader().getField("Content-Type", 0);
			if (h != null)
			{
				wsContentType = mp.getContentType();
				wsContentSubType = mp.getContentSubtype();
				if (((wsContentType != null ? wsContentType.length() : 0) != 0) && ((wsContentSubType != null ? wsContentSubType.length() : 0) != 0))
				{
					if (SBMIME.wideSameText(wsContentType, "application"))
					{
						// The type must be application. pkcs10 is accepted here but not by
						// isApplicationPkcsData.
						if (SBMIME.wideSameText(wsContentSubType, "pkcs7-mime") || SBMIME.wideSameText(wsContentSubType, "x-pkcs7-mime") ||
							SBMIME.wideSameText(wsContentSubType, "pkcs10"))
						{
							// Possible content types for S/Mime messages
							result = true;
						}
						else if (SBMIME.wideSameText(wsContentSubType, "octet-stream"))
						{
							// generic binary content is recognized by the file name extension
							wsParam = h.getParamValue("filename");
							// iPos 0 means there is no dot and the check is skipped.
							iPos = SBStrUtils.widePosLast(".", wsParam);
							if (iPos > 0)
							{
								// For "smime.p7m" (length 9) the dot is at 6, so 3 characters from
								// position 7 give "p7m".
								wsParam = SBStrUtils.stringSubstring(wsParam, iPos + 1, (wsParam != null ? wsParam.length() : 0) - iPos);
								if (SBMIME.wideSameText(wsParam, "p7m") || SBMIME.wideSameText(wsParam, "p7s") ||
									SBMIME.wideSameText(wsParam, "p7c") || SBMIME.wideSameText(wsParam, "p10") ||
									SBMIME.wideSameText(wsParam, "aps"))
									result = true;
							}
						}
					}
					else if (mp.isMultipart())
					{
						// Possible content types for S/Mime messages
						if (SBMIME.wideSameText(wsContentSubType, "signed"))
						{
							wsParam = h.getParamValue("protocol");
							if (SBMIME.wideSameText(wsParam, "application/pkcs7-signature") || SBMIME.wideSameText(wsParam, "application/x-pkcs7-signature"))
								result = true;
						}
					}
				}
			}
		}
		return result;
	}

	protected final boolean isSignedOnly(TElMessagePart mp)
	{
		TElMessageHeaderField h;
		String wsParam = "";
		boolean result = false;
		int iPos = 0;
		h = null;
		result = false;
		if (mp != null)
		{
			// A non-multipart part counts only if it is an S/MIME attachment with a .p7s or .aps
			// name and its parent is itself signed-only.
			if (!mp.isMultipart())
			{
				if (mp.isAttachment())
					if (isSMime(mp))
						if ((mp.getParent() != null) && isSignedOnly(mp.getParent()))
						{
							h = mp.getHeader().getField("Content-Disposition", 0);
							if (h != null)
							{
								wsParam = h.getParamValue("filename");
								iPos = SBStrUtils.widePosLast(".", wsParam);
								if (iPos > 0)
								{
									wsParam = SBStrUtils.stringSubstring(wsParam, iPos + 1, (wsParam != null ? wsParam.length() : 0) - iPos);
									if (SBMIME.wideSameText(wsParam, "p7s") || SBMIME.wideSameText(wsParam, "aps"))
										result = true;
								}
							}
						}
			}
			else
			{
				h = mp.getHeader().getField("Content-Type", 0);
				if (h != null)
					if (SBMIME.wideSameText(h.getValue(), "multipart/signed"))
					{
						wsParam = h.getParamValue("protocol");
						if (SBMIME.wideSameText(wsParam, "application/pkcs7-signature") || SBMIME.wideSameText(wsParam, "application/x-pkcs7-signature"))
							result = true;
					}
			}
		}
		return result;
	}

	protected final boolean isSignedOnlyClearFormat(TElMessagePart mp)
	{
		TElMessageHeaderField h;
		String wsParam = "";
		boolean result = false;
		// a multipart/signed part with a PKCS #7 signature protocol is a clear-signed S/MIME message

		h = null;
		result = false;
		if (mp != null)
			if (mp.isMultipart())
			{
				h = mp.getHeader().getField("Content-Type", 0);
				if (h != null)
					if (SBMIME.wideSameText(h.getValue(), "multipart/signed"))
					{
						wsParam = h.getParamValue("protocol");
						if (SBMIME.wideSameText(wsParam, "application/pkcs7-signature") || SBMIME.wideSameText(wsParam, "application/x-pkcs7-signature"))
							result = true;
					}
			}
		return result;
	}

	protected final boolean isSigned(TElMessagePart mp)
	{
		TElMessageHeaderField h;
		String wsParam = "";
		boolean result = false;
		int iPos = 0;

		h = null;
		result = false;
		if (mp != null)
		{
			// Besides signed-only parts, this also accepts an S/MIME attachment with smime-type
			// signed-data and a .p7m, .p7c or .p10 file name.
			result = isSignedOnly(mp);
			if (!result)
				if (mp.isAttachment())
					if (isSMime(mp))
					{
						h = mp.getHeader().getField("Content-Type", 0);
						if (h != null)
						{
							wsParam = h.getParamValue("smime-type");
							if (SBMIME.wideSameText(wsParam, "signed-data"))
							{
								h = mp.getHeader().getField("Content-Disposition", 0);
								if (h != null)
								{
									wsParam = h.getParamValue("filename");
									iPos = SBStrUtils.widePosLast(".", wsParam);
									if (iPos > 0)
									{
										wsParam = SBStrUtils.stringSubstring(wsParam, iPos + 1, (wsParam != null ? wsParam.length() : 0) - iPos);
										if (SBMIME.wideSameText(wsParam, "p7m") || SBMIME.wideSameText(wsParam, "p7c") || SBMIME.wideSameText(wsParam, "p10"))
											result = true;
									}
								}
							}
						}
					}
		}
		return result;
	}

	protected final String getSenderAddress(TElMessagePart mp)
	{
		TElMessageHeader h;
		TElMessageHeaderField f;
		TElMailAddressList fromList;
		String result = "";
		TElMailAddress ma;

		fromList = null;
		f = null;
		h = null;
		ma = null;
		result = "";
		if (mp != null)
		{
			h = mp.getHeader();
			if (h != null)
			{
				// A From header already parsed into an address list is used directly.
				fromList = h.getMailAddressList(getSenderAddress$$93$cwsFrom, 0);
				if (fromList == null)
				{
					f = h.getField(getSenderAddress$$93$cwsFrom, 0);
					if (f == null)
						return result;
					fromList = new TElMailAddressList();

					try
					{
						// On success the raw From field is replaced in the header by the parsed
						// list, so this call changes the header.
						fromList.parse(f.getBody());
						h.deleteField(getSenderAddress$$93$cwsFrom, 0);
						fromList.setFieldName(getSenderAddress$$93$cwsFrom);
						h.addMailAddressList(fromList);
					}
					catch (java.lang.Exception e)
					{
						// If the handler does not rethrow, the list is freed and the result stays
						// empty.
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
						Object[] fromListRef = new Object[] { fromList };
						SBUtils.freeAndNil(fromListRef);
						fromList = (TElMailAddressList)fromListRef[0];
					}
				}
				if (fromList != null)
				{
					ma = fromList.getAddressFromAll(0);
					// Only the first address is used, and only when isAddress holds. It comes back
					// lower-cased.
					if ((ma != null) && ma.isAddress())
						result = SBChSUnicode.wideLowerCase(ma.getAddress());
				}
			}
		}
		return result;
	}

	protected final String getSenderAddress()
	{
		String result = "";

		if (fElMessagePart != null)
		{
			result = getSenderAddress(fElMessagePart);
			// When the part has no From of its own, the main part of its parent message is tried.
			// This is skipped when the part is the main part, because that lookup was just done.
			if ((result != null ? result.length() : 0) == 0)
				if (fElMessagePart.getParentMessage() != null)
					if (fElMessagePart.getParentMessage().getMainPart() != fElMessagePart)
					{
						fElMessagePart.getParentMessage().getFrom();
						result = getSenderAddress(fElMessagePart.getParentMessage().getMainPart());
					}
		}
		else
			result = "";
		return result;
	}


}
