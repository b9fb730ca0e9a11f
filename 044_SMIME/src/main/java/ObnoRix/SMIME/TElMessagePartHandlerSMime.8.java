package ObnoRix.SMIME;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMessagePartHandler;

import java.util.Date;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Message part handler that keeps separate decoder and encoder S/MIME settings. The static methods
 * that take a class argument all forward to TElMessagePartHandler with that same class, so the
 * base logic runs against the concrete handler class.
 */
public class TElMessagePartHandlerSMime extends TElMessagePartHandler {

	// Procedure variable used to dispatch the virtual class method "create" by name
	private static final class __fpc_virtualclassmethod_pv_t214 extends FpcBaseProcVarType {
		public __fpc_virtualclassmethod_pv_t214(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public __fpc_virtualclassmethod_pv_t214(TMethod meth) {
			super(meth);
		}

		public __fpc_virtualclassmethod_pv_t214() {
		}

		/**
		 * The cast throws ClassCastException if the bound method returns an object that is not a
		 * TElMessagePartHandlerSMime; a null result passes through unchanged.
		 */
		public final TElMessagePartHandlerSMime invoke(TObject aParams) {
			TElMessagePartHandlerSMime result = null;
			Object[] args = new Object[1];
			args[0] = aParams;
			result = (TElMessagePartHandlerSMime) invokeObjectFunc(args);
			return result;
		}
	};

	protected boolean fDecoderCrypted;
	protected boolean fDecoderSigned;

	
	protected TElCustomCertStorage fDecoderSignCertStorage;

	
	
	protected TElCustomCertStorage fDecoderCryptCertStorage;

	protected boolean fDecoderIncludeIssuerCertificates;
	/**
	 * Exposed through a getter only; what it holds depends on code outside these accessors.
	 */
	protected Date FDecoderSignTime;
	protected boolean fEncoderCrypted;
	protected boolean fEncoderSignBeforeCrypt;
	protected boolean fEncoderSigned;
	protected boolean fEncoderSignOnlyClearFormat;

	
	protected String fEncoderMicalg;
	protected int fEncoderCryptAlgorithm;
	protected int fEncoderCryptBitsInKey;
	protected boolean fEncoderIncludeIssuerCertificates;
	
	protected boolean fEncoderSignRootHeader;
	protected boolean FEncoderAlignEncryptedKey;
	protected TElCustomCertStorage FEncoderCryptCertStorage;
	protected TElCustomCertStorage FEncoderSignCertStorage;
	protected Date FEncoderSignTime;
	protected boolean FEncoderIgnoreCertAddress;

	/**
	 * Never true for an encrypted part. Otherwise true either for a multipart/signed part with a
	 * PKCS#7 signature protocol, or for an opaque signed part whose Content-Type and
	 * Content-Disposition both meet every check below.
	 */
	public final boolean decoderIsSignedOnly() {
		String wsParam = "";
		boolean result = false;
		Object unused = null;
		int iPos = 0;
		TElMessagePart mp = null;
		result = false;
		if (!decoderIsCrypted()) {
			mp = super.fElMessagePart;
			if (mp != null) {
				// A part without a Content-Type field is reported as not signed-only.
				TElMessageHeaderField h = mp.getHeader().getField("Content-Type", 0);
				if (h != null) {
					if (!SBMIME.wideSameText(h.getValue(), "multipart/signed")) {
						if (SBMIME.wideSameText(h.getValue(), "application/pkcs7-mime") || SBMIME.wideSameText(h.getValue()
								, "application/x-pkcs7-mime")) {
							// For the opaque form, smime-type must be signed-data. Enveloped or
							// other pkcs7-mime payloads fall through as false.
							wsParam = h.getParamValue("smime-type");
							if (SBMIME.wideSameText(wsParam, "signed-data")) {
								wsParam = h.getParamValue("name");
								// A name with no dot gives a position of 0 and stops here with
								// false.
								iPos = SBStrUtils.widePosLast(".", wsParam);
								if (iPos > 0) {
									// Takes the text after the last dot. For "smime.p7m" (length
									// 9), the dot is at 6, so 3 characters from 7 give "p7m". A
									// null parameter counts as length 0.
									wsParam = SBStrUtils.stringSubstring(wsParam, iPos + 1, (wsParam == null ? 0 : wsParam.length()) - iPos);
									if (SBMIME.wideSameText(wsParam, "p7m")) {
										// Both the transfer encoding and the disposition must also
										// be present and match. A .p7m name alone is not enough.
										h = mp.getHeader().getField("Content-Transfer-Encoding", 0);
										if (h != null && SBMIME.wideSameText(h.getValue(), "base64")) {
											h = mp.getHeader().getField("Content-Disposition", 0);
											if (h != null && SBMIME.wideSameText(h.getValue(), "attachment")) {
												wsParam = h.getParamValue("filename");
												// The filename extension is checked separately from
												// the Content-Type name parameter, and both must be
												// p7m.
												iPos = SBStrUtils.widePosLast(".", wsParam);
												if (iPos > 0) {
													wsParam = SBStrUtils.stringSubstring(wsParam, iPos + 1, (wsParam == null ? 0 : wsParam.length()) - iPos);
													if (SBMIME.wideSameText(wsParam, "p7m")) {
														result = true;
													}
												}
											}
										}
									}
								}
							}
						}
					} else {
						// Clear-signed form: only the protocol parameter decides, and the micalg
						// parameter is not examined.
						wsParam = h.getParamValue("protocol");
						if (SBMIME.wideSameText(wsParam, "application/pkcs7-signature") || SBMIME.wideSameText(wsParam, "application/x-pkcs7-signature")) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * The stored flag wins. Only when it is false is the current part inspected, first as
	 * signed-only and then as signed in general, stopping at the first match.
	 */
	public final boolean decoderIsSigned() {
		boolean result = false;
		result = fDecoderSigned;
		if (!result) {
			result = isSignedOnly(super.fElMessagePart);
			if (!result) {
				result = isSigned(super.fElMessagePart);
			}
		}
		return result;
	}

	/**
	 * A set flag short-circuits the inspection of the part, so the part is examined only when the
	 * flag is false.
	 */
	public final boolean decoderIsCrypted() {
		boolean result = false;
		if (!fDecoderCrypted) {
			result = isApplicationPkcsDataSMimeTypeEnveloped(super.fElMessagePart);
		} else {
			result = true;
		}
		return result;
	}

	public TElCustomCertStorage getDecoderSignCertStorage() {
		TElCustomCertStorage result = null;
		result = fDecoderSignCertStorage;
		return result;
	}

	public TElCustomCertStorage getDecoderCryptCertStorage() {
		TElCustomCertStorage result = null;
		result = fDecoderCryptCertStorage;
		return result;
	}

	public boolean getDecoderIncludeIssuerCertificates() {
		boolean result = false;
		result = fDecoderIncludeIssuerCertificates;
		return result;
	}

	public void setDecoderIncludeIssuerCertificates(boolean value) {
		fDecoderIncludeIssuerCertificates = value;
	}

	public boolean getEncoderCrypted() {
		boolean result = false;
		result = fEncoderCrypted;
		return result;
	}

	public void setEncoderCrypted(boolean value) {
		fEncoderCrypted = value;
	}

	public boolean getEncoderSignBeforeCrypt() {
		boolean result = false;
		result = fEncoderSignBeforeCrypt;
		return result;
	}

	public void setEncoderSignBeforeCrypt(boolean value) {
		fEncoderSignBeforeCrypt = value;
	}

	public boolean getEncoderSigned() {
		boolean result = false;
		result = fEncoderSigned;
		return result;
	}

	public void setEncoderSigned(boolean value) {
		fEncoderSigned = value;
	}

	public boolean getEncoderSignOnlyClearFormat() {
		boolean result = false;
		result = fEncoderSignOnlyClearFormat;
		return result;
	}

	public void setEncoderSignOnlyClearFormat(boolean value) {
		fEncoderSignOnlyClearFormat = value;
	}

	public String getEncoderMicalg() {
		String result = "";
		result = fEncoderMicalg;
		return result;
	}

	public int getEncoderCryptAlgorithm() {
		int result = 0;
		result = fEncoderCryptAlgorithm;
		return result;
	}

	public int getEncoderCryptBitsInKey() {
		int result = 0;
		result = fEncoderCryptBitsInKey;
		return result;
	}

	public boolean getEncoderIncludeIssuerCertificates() {
		boolean result = false;
		result = fEncoderIncludeIssuerCertificates;
		return result;
	}

	public void setEncoderIncludeIssuerCertificates(boolean value) {
		fEncoderIncludeIssuerCertificates = value;
	}

	public boolean getEncoderSignRootHeader() {
		boolean result = false;
		result = fEncoderSignRootHeader;
		return result;
	}

	public void setEncoderSignRootHeader(boolean value) {
		fEncoderSignRootHeader = value;
	}

	/**
	 * The stored Date is returned by reference. Changing it through the returned object changes
	 * the handler's value.
	 */
	public Date getEncoderSignTime() {
		Date result = null;
		result = FEncoderSignTime;
		return result;
	}

	/**
	 * The Date is stored by reference, so later changes to the caller's object are seen here.
	 */
	public void setEncoderSignTime(Date value) {
		FEncoderSignTime = value;
	}

	public Date getDecoderSignTime() {
		Date result = null;
		result = FDecoderSignTime;
		return result;
	}

	public boolean getEncoderAlignEncryptedKey() {
		boolean result = false;
		result = FEncoderAlignEncryptedKey;
		return result;
	}

	public void setEncoderAlignEncryptedKey(boolean value) {
		FEncoderAlignEncryptedKey = value;
	}

	public TElCustomCertStorage getEncoderCryptCertStorage() {
		TElCustomCertStorage result = null;
		result = FEncoderCryptCertStorage;
		return result;
	}

	public TElCustomCertStorage getEncoderSignCertStorage() {
		TElCustomCertStorage result = null;
		result = FEncoderSignCertStorage;
		return result;
	}

	public boolean getEncoderIgnoreCertAddress() {
		boolean result = false;
		result = FEncoderIgnoreCertAddress;
		return result;
	}

	public void setEncoderIgnoreCertAddress(boolean value) {
		FEncoderIgnoreCertAddress = value;
	}

	/**
	 * CreateParams behaves as an in/out slot: it must have at least one element, and the base
	 * method's choice for element 0 is written back to the caller's array.
	 */
	protected static boolean isSupportedThisBody__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, TElMessagePart mp, TObject[] CreateParams) {
		int i = 0;
		boolean result = false;
		TObject[] cparams = new TObject[1];
		// Only element 0 is passed through; any further elements are left untouched.
		cparams[0] = CreateParams[0];
		result = TElMessagePartHandler.isSupportedThisBody__fpcvirtualclassmethod__(c, mp, cparams);
		CreateParams[0] = cparams[0];
		return result;
	}

	protected static boolean isMessage__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isMessage__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isImage__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isImage__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isAudio__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isAudio__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isVideo__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isVideo__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isAttachment__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isAttachment__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isInline__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isInline__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	public TElMessagePartHandlerSMime() {
		TElMessagePartHandlerSMime mime = this;
	}

	protected static boolean isSupportedThisContentType(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isSupportedThisContentType(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isMultipart(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isMultipart(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isTextPlain(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isTextPlain(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isText(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isText(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	public static String getDescription(Class<? extends TElMessagePartHandlerSMime> c) {
		String result = "";
		result = TElMessagePartHandler.getDescription(c);
		return result;
	}

	/**
	 * Target of the by-name dispatch in create; it receives the class argument but always builds a
	 * TElMessagePartHandlerSMime.
	 */
	public static TElMessagePartHandlerSMime create__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, TObject AParams) {
		TElMessagePartHandlerSMime result = new TElMessagePartHandlerSMime(AParams);
		return result;
	}

	/**
	 * Binds the method named create__fpcvirtualclassmethod__ with parameters (Class, TObject) on
	 * class c, then calls it. A subclass that declares its own method with that name and signature
	 * is used instead of this class's.
	 */
	public static TElMessagePartHandlerSMime create(Class<? extends TElMessagePartHandlerSMime> c, TObject aParams) {
		__fpc_virtualclassmethod_pv_t214 procVar = new __fpc_virtualclassmethod_pv_t214();
		((__fpc_virtualclassmethod_pv_t214) new __fpc_virtualclassmethod_pv_t214(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TObject.class})).fpcDeepCopy(procVar);
		TElMessagePartHandlerSMime result = procVar.invoke(aParams);
		return result;
	}

	/**
	 * Same in/out handling as the class-method variant: element 0 is copied in, replaced by the
	 * base result, and written back.
	 */
	protected static boolean isSupportedThisBody(Class<? extends TElMessagePartHandlerSMime> c, TElMessagePart mp, TObject[] CreateParams) {
		int i = 0;
		boolean result = false;
		TObject[] cparams = new TObject[1];
		cparams[0] = CreateParams[0];
		result = TElMessagePartHandler.isSupportedThisBody(c, mp, cparams);
		CreateParams[0] = cparams[0];
		return result;
	}

	protected static boolean isMessage(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isMessage(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isImage(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isImage(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isAudio(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isAudio(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isVideo(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isVideo(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isAttachment(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isAttachment(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isInline(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isInline(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	public static void fpc_init_typed_consts_helper() {
	}

};
