package ObnoRix.PKIPDF;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRemoteSigningParams;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.PDF.TElPDFPublicKeyRevocationInfo;
import ObnoRix.PDF.TElPDFPublicKeySecurityHandler;
import ObnoRix.PKI.SBCMS;
import ObnoRix.PKI.TElCMSMessage;
import ObnoRix.PKI.TElCMSProperty;
import ObnoRix.PKI.TElCMSSignature;
import ObnoRix.PKI.TElSignedCMSMessage;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPDFAdvancedPublicKeySecurityHandler extends TElPDFPublicKeySecurityHandler {
    protected TElPDFPublicKeyRevocationInfo FDSSRevocationInfo;
    protected TElPDFPublicKeyRevocationInfo FCollectedRevocationInfo;
    protected TElSignedCMSMessage FCMS;
    protected boolean FCMSLoaded;
    protected TSBPAdESSignatureType FPAdESSignatureType;
    protected TSBCMSAdvancedSignatureValidity FValidationDetails;
    protected String FValidationMessage;
    protected TElPDFPublicKeyRevocationInfo FCustomRevocationInfo;
    protected boolean FDeepValidation;
    protected boolean FAutoCollectRevocationInfo;
    protected boolean FIgnoreChainValidationErrors;
    protected boolean FForceCompleteChainValidation;
    protected boolean FIncludeRevocationInfoToAdbeAttribute;
    protected Date FValidationMoment;
    protected int FPAdESOptions;
    protected boolean FUpdateRevocationInfo;
    protected boolean FLegacyNonDetachedSig;
    protected int FPredefinedSignatureSize;
    protected TSBPAdESSignatureSizeEstimationStrategy FSignatureSizeEstimationStrategy;
    protected boolean FRemoteSigningMode;
    protected TSBPAdESExtensionIdentifierMode FExtensionIdentifierMode;
    protected boolean FReuseCollectedRevocationInfo;
    protected boolean FOfflineMode;
    protected TSBPDFSignEvent FOnBeforeSign;
    protected TSBPDFSignEvent FOnAfterSign;
    protected TSBPDFCertValidatorPreparedEvent FOnCertValidatorPrepared;
    protected TSBPDFCertValidatorFinishedEvent FOnCertValidatorFinished;
    protected TSBPDFRemoteSignEvent FOnRemoteSign;
    protected TElMemoryStream FCMSStream;
    protected TElMemoryStream FCMSDataStream;
    protected TElClientTSPInfo FDocTimestamp;
    protected TElRemoteSigningParams FRemoteSigningParams;

    // Lets the event handler substitute the validator; a replaced validator is freed here
    // and the new one must not be released by the caller.
    protected final void doCertValidatorPrepared(TElX509CertificateValidator[] CertValidator, TElX509Certificate Cert, TSBBoolean ReleaseObject) {
        TElX509CertificateValidator CV = null;
        // ReleaseObject defaults to true, so when no handler is assigned, or the handler hands
        // back the same validator, the caller keeps ownership and releases it as usual.
        TSBBoolean.assign(true).fpcDeepCopy(ReleaseObject);
        CV = CertValidator[0];
        // An unassigned handler has a null code pointer; in that case the validator passes through
        // unchanged.
        if (FOnCertValidatorPrepared.method.code != null)
            CV = FOnCertValidatorPrepared.invoke(this, CV, Cert);
        if (CertValidator[0] != CV) {
            // The old validator is released here and slot 0 is then refilled with the handler's
            // one, so the caller must not release the replacement; ReleaseObject drops to false
            // for that reason.
            SBUtils.freeAndNil(CertValidator);
            CertValidator[0] = CV;
            TSBBoolean.assign(false).fpcDeepCopy(ReleaseObject);
        }
    }

    protected final void doCertValidatorFinished(TElX509CertificateValidator CertValidator, TElX509Certificate Cert, TSBCertificateValidity Validity, int ChainValidationResult) {
        // Called once validation of a certificate ends; with no handler assigned nothing happens.
        if (FOnCertValidatorFinished.method.code != null)
            FOnCertValidatorFinished.invoke(this, CertValidator, Cert, Validity, ChainValidationResult);
    }

    protected final TElX509Certificate getSigningCertificate(TElCMSSignature Sig, TElCustomCertStorage Certs) {
        TElX509Certificate result = null;
        TElCertificateLookup Lookup = null;
        int Index = 0;
        result = null;
        Lookup = new TElCertificateLookup(null);
        try {
            // Candidates are matched on the signer's issuer and serial number below; the numeric
            // criteria and option values are passed through as they stand.
            Lookup.setCriteria(1025);
            Lookup.getIssuerRDN().assign(Sig.getSigner().getIssuer());
            Lookup.setSerialNumber(SBUtils.cloneArray(Sig.getSigner().getSerialNumber()));
            Lookup.setOptions((short) 3);
            Index = Certs.findFirst(Lookup);
            // A negative index means no certificate in the storage matched, and the result stays
            // null.
            if (Index >= 0)
                result = Certs.getCertificate(Index);
        } finally {
            // The lookup is released even when findFirst throws; only the found certificate leaves
            // this method.
            Object[] os = new Object[1];
            os[0] = Lookup;
            SBUtils.freeAndNil(os);
            Lookup = (TElCertificateLookup) os[0];
        }
        return result;
    }

    protected final boolean remoteSignCallback(TObject Sender, TObject Param, byte[] Hash, byte[][] SignedHash) {
        boolean result = false;
        if (FOnRemoteSign.method.code != null)
            SignedHash[0] = FOnRemoteSign.invoke(this, Hash);
        // Success is always reported; with no OnRemoteSign handler assigned, SignedHash[0] keeps
        // whatever the caller put there.
        result = true;
        return result;
    }

    public final TElRemoteSigningParams getRemoteSigningParams() {
        TElRemoteSigningParams result = null;
        // The parameters are created on first access, so even reading the certificate index
        // creates them; reset releases them, and the next call starts from a new default object.
        if (FRemoteSigningParams == null)
            FRemoteSigningParams = new TElRemoteSigningParams();
        result = FRemoteSigningParams;
        return result;
    }

    public final int getRemoteSigningCertIndex() {
        int result = 0;
        result = getRemoteSigningParams().getCertificateIndex();
        return result;
    }

    public final void setRemoteSigningCertIndex(int Value) {
        getRemoteSigningParams().setCertificateIndex(Value);
    }

    public String getName() {
        // This fixed name identifies the handler and is the same for every instance.
        String result = "";
        result = "EldoS.ObnoRix.PAdES";
        return result;
    }

    public String getDescription() {
        String result = "";
        result = "PAdES signature handler";
        return result;
    }

    public TElX509Certificate getSignerCertificate() {
        TElX509Certificate result = null;
        TElCustomCertStorage Certs = null;
        // Only the first signature of the message is considered; with no signatures or no
        // certificate storage the signer certificate is null.
        Certs = FCMS.getCertificates();
        if (FCMS.getSignatureCount() <= 0 || Certs == null)
            result = null;
        else
            result = getSigningCertificate(FCMS.getSignature(0), Certs);
        return result;
    }

    @Override
    public void reset() {
        super.reset();
        // The message is rebuilt in this order: signatures cleared, empty content created, then
        // exactly one signature added, so index 0 exists for the settings that follow.
        FCMS.clearSignatures();
        ((TElCMSMessage) FCMS).createNew(SBUtils.emptyArray(), 0, 0);
        FCMS.addSignature();
        FCMS.getSignature(0).setContentType(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA));
        // Adds certificate-in-attributes and message-digest insertion to the existing options and
        // always removes the signing-time option; all other option bits are kept.
        FCMS.getSignature(0).setSigningOptions(((int) ((FCMS.getSignature(0).getSigningOptions()) | (SBCMS.csoIncludeCertToAttributes) | (SBCMS.csoInsertMessageDigests))) & ~SBCMS.csoInsertSigningTime);
        ((TElCMSProperty) FCMS.getSignature(0).getSigningCertificate()).setSigned(true);
        // Both CMS buffers are emptied but kept, so they can be reused for the next signature.
        FCMSStream.setLength(0L);
        FCMSDataStream.setLength(0L);
        FPAdESSignatureType = TSBPAdESSignatureType.pastEnhanced;
        FUpdateRevocationInfo = true;
        FDSSRevocationInfo.clear();
        FCustomRevocationInfo.clear();
        FCollectedRevocationInfo.clear();
        FDeepValidation = true;
        FAutoCollectRevocationInfo = true;
        FIgnoreChainValidationErrors = false;
        FForceCompleteChainValidation = false;
        FIncludeRevocationInfoToAdbeAttribute = true;
        // The validation moment is reset to OLE Automation date 0.0, not to the current time.
        FValidationMoment = SBUtils.dateTimeFromOADate(0.0);
        FCMSLoaded = false;
        FDocTimestamp.reset();
        FValidationDetails = TSBCMSAdvancedSignatureValidity.casvUnknown;
        FValidationMessage = "";
        FLegacyNonDetachedSig = false;
        // PAdES options go back to DSS compression alone; any other poXXX flags set earlier are
        // cleared.
        FPAdESOptions = SBPAdES.poCompressDSS;
        FSignatureSizeEstimationStrategy = TSBPAdESSignatureSizeEstimationStrategy.psesSmart;
        FPredefinedSignatureSize = 0;
        FRemoteSigningMode = false;
        // Remote-signing parameters are dropped entirely, including the certificate index;
        // getRemoteSigningParams recreates them with defaults.
        Object[] os = new Object[1];
        os[0] = FRemoteSigningParams;
        SBUtils.freeAndNil(os);
        FRemoteSigningParams = (TElRemoteSigningParams) os[0];
        FExtensionIdentifierMode = TSBPAdESExtensionIdentifierMode.peimNoExtensionIdentifier;
        // ReuseCollectedRevocationInfo and the event handlers are not touched here, so they keep
        // their values across a reset.
        FOfflineMode = false;
    }

    // <summary>
    //  This property provides an access to an embedded DSS
    // </summary>
    public TElPDFPublicKeyRevocationInfo getDSSRevocationInfo() {
        TElPDFPublicKeyRevocationInfo result = null;
        result = FDSSRevocationInfo;
        return result;
    }

    // <summary>
    //  This property is used to add custom revocation information to the signature
    // </summary>
    public TElPDFPublicKeyRevocationInfo getCustomRevocationInfo() {
        TElPDFPublicKeyRevocationInfo result = null;
        result = FCustomRevocationInfo;
        return result;
    }

    // <summary>
    //  Provides low level access to the signed ContentInfo object
    // </summary>
    public TElSignedCMSMessage getCMS() {
        TElSignedCMSMessage result = null;
        result = FCMS;
        return result;
    }

    public TSBCMSAdvancedSignatureValidity getValidationDetails() {
        // The initial value is always overwritten with the stored details; after reset it is
        // casvUnknown until validation sets it.
        TSBCMSAdvancedSignatureValidity result = TSBCMSAdvancedSignatureValidity.casvValid;
        result = FValidationDetails;
        return result;
    }

    public String getValidationMessage() {
        String result = "";
        result = FValidationMessage;
        return result;
    }

    // <summary>
    //  Information about the document timestamp
    // </summary>
    public TElClientTSPInfo getDocumentTimestamp() {
        TElClientTSPInfo result = null;
        result = FDocTimestamp;
        return result;
    }

    // <summary>
    //  Type of PAdES signature
    // </summary>
    public TSBPAdESSignatureType getPAdESSignatureType() {
        TSBPAdESSignatureType result = TSBPAdESSignatureType.pastBasic;
        result = FPAdESSignatureType;
        return result;
    }

    public void setPAdESSignatureType(TSBPAdESSignatureType value) {
        // Stored without checks; reset restores pastEnhanced.
        FPAdESSignatureType = value;
    }

    // <summary>
    //  Flag indicating if perform deep validation
    // </summary>
    public boolean getDeepValidation() {
        boolean result = false;
        result = FDeepValidation;
        return result;
    }

    public void setDeepValidation(boolean value) {
        FDeepValidation = value;
    }

    // <summary>
    //  Flag indicating if collect revocation info when creating a signature
    // </summary>
    public boolean getAutoCollectRevocationInfo() {
        boolean result = false;
        result = FAutoCollectRevocationInfo;
        return result;
    }

    public void setAutoCollectRevocationInfo(boolean value) {
        FAutoCollectRevocationInfo = value;
    }

    // <summary>
    //  Flag indicating if chain validation errors should be ignored
    // </summary>
    public boolean getIgnoreChainValidationErrors() {
        boolean result = false;
        result = FIgnoreChainValidationErrors;
        return result;
    }

    public void setIgnoreChainValidationErrors(boolean value) {
        FIgnoreChainValidationErrors = value;
    }

    // <summary>
    //  Flag indicating if the component should force full chain validation
    // </summary>
    public boolean getForceCompleteChainValidation() {
        boolean result = false;
        result = FForceCompleteChainValidation;
        return result;
    }

    public void setForceCompleteChainValidation(boolean value) {
        FForceCompleteChainValidation = value;
    }

    // <summary>
    //  Flag indicating if revocation info should be included to the adbe-revocationInfo attribute
    // </summary>
    public boolean getIncludeRevocationInfoToAdbeAttribute() {
        boolean result = false;
        result = FIncludeRevocationInfoToAdbeAttribute;
        return result;
    }

    public void setIncludeRevocationInfoToAdbeAttribute(boolean value) {
        FIncludeRevocationInfoToAdbeAttribute = value;
    }

    // <summary>
    //  Moment of time for signature validation
    // </summary>
    public Date getValidationMoment() {
        Date result = null;
        result = FValidationMoment;
        return result;
    }

    public void setValidationMoment(Date value) {
        FValidationMoment = value;
    }

    // <summary>
    //  SBPAdES.poXXX options
    // </summary>
    public int getPAdESOptions() {
        int result = 0;
        result = FPAdESOptions;
        return result;
    }

    public void setPAdESOptions(int value) {
        // A bit set of SBPAdES.poXXX flags, stored as given.
        FPAdESOptions = value;
    }

    // <summary>
    //  Strategy to use to estimate the CMS signature size
    // </summary>
    public TSBPAdESSignatureSizeEstimationStrategy getSignatureSizeEstimationStrategy() {
        TSBPAdESSignatureSizeEstimationStrategy result = TSBPAdESSignatureSizeEstimationStrategy.psesBasic;
        result = FSignatureSizeEstimationStrategy;
        return result;
    }

    public void setSignatureSizeEstimationStrategy(TSBPAdESSignatureSizeEstimationStrategy value) {
        FSignatureSizeEstimationStrategy = value;
    }

    // <summary>
    //  Value of predefined signature size
    // </summary>
    // <remarks>
    //  The default value for this property is 0.
    // </remarks>
    public int getPredefinedSignatureSize() {
        int result = 0;
        result = FPredefinedSignatureSize;
        return result;
    }

    public void setPredefinedSignatureSize(int value) {
        // Zero after reset; stored without range checks.
        FPredefinedSignatureSize = value;
    }

    // <summary>
    //  Enables or disables remote signature
    // </summary>
    public boolean getRemoteSigningMode() {
        boolean result = false;
        result = FRemoteSigningMode;
        return result;
    }

    public void setRemoteSigningMode(boolean value) {
        FRemoteSigningMode = value;
    }

    // <summary>
    //  Defines extensions identifiers mode
    // </summary>
    public TSBPAdESExtensionIdentifierMode getExtensionIdentifierMode() {
        TSBPAdESExtensionIdentifierMode result = TSBPAdESExtensionIdentifierMode.peimNoExtensionIdentifier;
        result = FExtensionIdentifierMode;
        return result;
    }

    public void setExtensionIdentifierMode(TSBPAdESExtensionIdentifierMode value) {
        FExtensionIdentifierMode = value;
    }

    // <summary>
    //  Can be used to perform revocation info embedding into multiple signatures at a time
    // </summary>
    public boolean getReuseCollectedRevocationInfo() {
        boolean result = false;
        result = FReuseCollectedRevocationInfo;
        return result;
    }

    public void setReuseCollectedRevocationInfo(boolean value) {
        FReuseCollectedRevocationInfo = value;
    }

    // <summary>
    //  Use this flag to disable the attempts to retrieve additional data from revocation points or
    //  other sources that relies on online connectivity
    // </summary>
    public boolean getOfflineMode() {
        boolean result = false;
        result = FOfflineMode;
        return result;
    }

    public void setOfflineMode(boolean value) {
        FOfflineMode = value;
    }

    /**
     * Returns a new holder filled from the stored handler, not the stored holder itself.
     */
    public TSBPDFSignEvent getOnBeforeSign() {
        TSBPDFSignEvent result = new TSBPDFSignEvent();
        FOnBeforeSign.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeSign(TSBPDFSignEvent value) {
        // The passed holder is copied into the existing one; the handler object itself is never
        // replaced.
        value.fpcDeepCopy(FOnBeforeSign);
    }

    public TSBPDFSignEvent getOnAfterSign() {
        TSBPDFSignEvent result = new TSBPDFSignEvent();
        FOnAfterSign.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterSign(TSBPDFSignEvent value) {
        value.fpcDeepCopy(FOnAfterSign);
    }

    public TSBPDFCertValidatorPreparedEvent getOnCertValidatorPrepared() {
        TSBPDFCertValidatorPreparedEvent result = new TSBPDFCertValidatorPreparedEvent();
        FOnCertValidatorPrepared.fpcDeepCopy(result);
        return result;
    }

    public void setOnCertValidatorPrepared(TSBPDFCertValidatorPreparedEvent value) {
        value.fpcDeepCopy(FOnCertValidatorPrepared);
    }

    public TSBPDFCertValidatorFinishedEvent getOnCertValidatorFinished() {
        TSBPDFCertValidatorFinishedEvent result = new TSBPDFCertValidatorFinishedEvent();
        FOnCertValidatorFinished.fpcDeepCopy(result);
        return result;
    }

    public void setOnCertValidatorFinished(TSBPDFCertValidatorFinishedEvent value) {
        value.fpcDeepCopy(FOnCertValidatorFinished);
    }

    public TSBPDFRemoteSignEvent getOnRemoteSign() {
        TSBPDFRemoteSignEvent result = new TSBPDFRemoteSignEvent();
        FOnRemoteSign.fpcDeepCopy(result);
        return result;
    }

    public void setOnRemoteSign(TSBPDFRemoteSignEvent value) {
        value.fpcDeepCopy(FOnRemoteSign);
    }

    public TElPDFAdvancedPublicKeySecurityHandler() {
        super();
        // Every event holder is created here, so the method.code checks before each invoke never
        // meet a null holder.
        FOnBeforeSign = new TSBPDFSignEvent();
        FOnAfterSign = new TSBPDFSignEvent();
        FOnCertValidatorPrepared = new TSBPDFCertValidatorPreparedEvent();
        FOnCertValidatorFinished = new TSBPDFCertValidatorFinishedEvent();
        FOnRemoteSign = new TSBPDFRemoteSignEvent();
    }

    public static TElPDFAdvancedPublicKeySecurityHandler create__fpcvirtualclassmethod__(Class<? extends TElPDFAdvancedPublicKeySecurityHandler> cls) {
        TElPDFAdvancedPublicKeySecurityHandler result = null;
        // Always builds this exact class, whatever class is passed in.
        result = new TElPDFAdvancedPublicKeySecurityHandler();
        return result;
    }

    // Dispatches to create__fpcvirtualclassmethod__ of the given class, looked up by name
    public static TElPDFAdvancedPublicKeySecurityHandler create(Class<? extends TElPDFAdvancedPublicKeySecurityHandler> cls) {
        __fpc_virtualclassmethod_pv_t215 callHolder = new __fpc_virtualclassmethod_pv_t215();
        TElPDFAdvancedPublicKeySecurityHandler result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        // The holder is bound to the given class and method name with one Class parameter, then
        // copied into callHolder before the call.
        new __fpc_virtualclassmethod_pv_t215(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(callHolder);
        result = callHolder.invoke();
        return result;
    }

    public static void fpc_init_typed_consts_helper() {
    }

    private static final class __fpc_virtualclassmethod_pv_t215 extends FpcBaseProcVarType {
        public __fpc_virtualclassmethod_pv_t215(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public __fpc_virtualclassmethod_pv_t215(TMethod meth) {
            super(meth);
        }

        public __fpc_virtualclassmethod_pv_t215() {
        }

        public final TElPDFAdvancedPublicKeySecurityHandler invoke() {
            TElPDFAdvancedPublicKeySecurityHandler result = null;
            Object[] noArgs = new Object[0];
            Object[] argsCopy = noArgs;
            result = (TElPDFAdvancedPublicKeySecurityHandler) invokeObjectFunc(noArgs);
            return result;
        }
    }
}
