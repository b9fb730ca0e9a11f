/*
 * Creates and checks PAdES-style PDF signatures around one signed CMS message held in FCMS. For
 * signing, getEstimatedSignatureSize sizes the reserved space, and signHash or initiateAsyncSign
 * run internalSignHash, which gathers chain revocation data, embeds it, signs, timestamps and
 * serializes FCMS. For reading, loadCustomSignatureProps maps the subfilter to
 * FPAdESSignatureType, reads the catalog's DSS and parses FSignature via loadCMS; validateHash
 * then reloads with the document hash and checks digests, the signature and optionally the chain.
 * updateSignature writes revocation data missing from both CMS and DSS into the DSS and VRI
 * dictionaries. The three revocation holders and FCMS are state shared, cleared and refilled
 * across these paths.
 */
package ObnoRix.PKIPDF;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBRDN;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRemoteSigningParams;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TElX509CertificateValidatorResult;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.Base.TSBGeneralName;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.PDF.EElPDFPublicKeySecurityHandlerError;
import ObnoRix.PDF.EElPDFSecurityHandlerError;
import ObnoRix.PDF.SBPDFCore;
import ObnoRix.PDF.SBPDFSecurity;
import ObnoRix.PDF.TElPDFArray;
import ObnoRix.PDF.TElPDFDictionary;
import ObnoRix.PDF.TElPDFFile;
import ObnoRix.PDF.TElPDFIndirect;
import ObnoRix.PDF.TElPDFName;
import ObnoRix.PDF.TElPDFObject;
import ObnoRix.PDF.TElPDFPublicKeyRevocationInfo;
import ObnoRix.PDF.TElPDFPublicKeySecurityHandler;
import ObnoRix.PDF.TElPDFReal;
import ObnoRix.PDF.TElPDFRef;
import ObnoRix.PDF.TElPDFSecurityHandler;
import ObnoRix.PDF.TElPDFStream;
import ObnoRix.PDF.TSBPDFPublicKeySignatureType;
import ObnoRix.PKI.SBCMS;
import ObnoRix.PKI.TElCMSMessage;
import ObnoRix.PKI.TElCMSProperty;
import ObnoRix.PKI.TElCMSSignature;
import ObnoRix.PKI.TElCMSSignerIdentifier;
import ObnoRix.PKI.TElSignedCMSMessage;

import ObnoRix.PKI.TSBCMSRemoteSignCallback;
import java.util.Date;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPDFAdvancedPublicKeySecurityHandler extends TElPDFPublicKeySecurityHandler 
{
    /**
     * Signed CMS message used both for building a new signature and for parsing a loaded one.
     * initialize and reset leave it with exactly one empty signature, which internalSignHash
     * requires; loadCMS replaces its contents from FSignature, and getCMS exposes it directly.
     */
    protected TElSignedCMSMessage FCMS;
    /**
     * Receives the signature bytes trimmed by loadCMS, rewound to position 0, and FCMS is opened
     * from it; reset empties it.
     */
    protected TElMemoryStream FCMSStream;
    /**
     * Receives the document hash when loadCMS opens the CMS with detached data, so FCMS has that
     * content to check its message digest against.
     */
    protected TElMemoryStream FCMSDataStream;
	/**
	 * PAdES signature type, derived from the signature subfilter.
	 */
    protected TSBPAdESSignatureType FPAdESSignatureType;
    protected boolean FUpdateRevocationInfo;
	/**
	 * Revocation info taken from the document's DSS dictionary.
	 */
    protected TElPDFPublicKeyRevocationInfo FDSSRevocationInfo;
    /**
     * Revocation data supplied by the caller through getCustomRevocationInfo; internalSignHash
     * embeds it next to the collected data, getEstimatedSignatureSize counts it, and
     * pickMissingRevocationInfo forwards the parts the DSS lacks.
     */
    protected TElPDFPublicKeyRevocationInfo FCustomRevocationInfo;
	/**
	 * Revocation info collected when validating the chain for the signature.
	 */
    protected TElPDFPublicKeyRevocationInfo FCollectedRevocationInfo;
    /**
     * When true, internalValidateHash follows a valid cryptographic check with
     * validateChainAndCollectRevocationInfo, and an exception there turns the outcome into
     * casvChainValidationFailed with result false.
     */
    protected boolean FDeepValidation;
	/**
	 * If set to true, the chain is validated and its revocation info collected
	 * when the signature is updated.
	 */
    protected boolean FAutoCollectRevocationInfo;
    /**
     * When true, collectSingleRevocationInfo swallows exceptions from the validator and skips the
     * 721417 error on a non-ok validity, so whatever certificates and revocation data the
     * validator used are still collected.
     */
    protected boolean FIgnoreChainValidationErrors;
    /**
     * Passed unchanged as the third argument of each TElX509CertificateValidator.validate call in
     * collectSingleRevocationInfo.
     */
    protected boolean FForceCompleteChainValidation;
    /**
     * Controls three things: whether an ordinal-1 (ETSI.CAdES.detached) signature also gets the
     * adbe revocation-info-archival attribute when signed, whether that attribute is read back
     * when validating non-basic signatures, and whether the fallback size estimate adds a second
     * 16384 bytes.
     */
    protected boolean FIncludeRevocationInfoToAdbeAttribute;
    /**
     * Moment for chain validation; a value equal to SBUtils.emptyDateTime() makes
     * collectSingleRevocationInfo use SBUtils.utcNow() at the time of each validation.
     */
    protected Date FValidationMoment;
    /**
     * Set by loadCMS after FCMS is parsed; updateSignature loads the CMS only while this is false,
     * and reset clears it.
     */
    protected boolean FCMSLoaded;
    /**
     * Outcome of the most recent internalValidateHash call, reset to casvUnknown on entry and left
     * there when Sig.validate returns an ordinal outside 0 to 3.
     */
    protected TSBCMSAdvancedSignatureValidity FValidationDetails;
    /**
     * Exception message captured when deep chain validation fails; internalValidateHash clears it
     * on entry.
     */
    protected String FValidationMessage;
	/**
	 * Set to true if the legacy adbe.pkcs7.sha1 filter is used.
	 */
    protected boolean FLegacyNonDetachedSig;
    /**
     * Selects the branch of getEstimatedSignatureSize: ordinal 3 returns FPredefinedSignatureSize,
     * ordinals 1 and 2 compute a size from the certificates and revocation data (2 also requests a
     * real timestamp), and any other ordinal uses a fixed 16384 or 32768 bytes.
     */
    protected TSBPAdESSignatureSizeEstimationStrategy FSignatureSizeEstimationStrategy;
    protected TSBPDFSignEvent FOnBeforeSign;
    protected TSBPDFSignEvent FOnAfterSign;
    protected TSBPDFCertValidatorPreparedEvent FOnCertValidatorPrepared;
    protected TSBPDFCertValidatorFinishedEvent FOnCertValidatorFinished;
    protected TSBPDFRemoteSignEvent FOnRemoteSign;
    protected TElClientTSPInfo FDocTimestamp;
    /**
     * Bit set of SBPAdES.po* flags tested with masks throughout the class; initialize and reset
     * start it at poCompressDSS alone, so VRI creation, signing-certificate-v2, undefined-length
     * BER, tolerating a missing signing certificate and copying all revocation data to the DSS
     * stay off until set.
     */
    protected int FPAdESOptions;
    /**
     * Returned unchanged by getEstimatedSignatureSize when the strategy ordinal is 3; otherwise
     * not read.
     */
    protected int FPredefinedSignatureSize;
    /**
     * When true, internalSignHash signs through signRemote, whose callback remoteSignCallback
     * passes the hash to FOnRemoteSign, and a certificate storage without any private key is no
     * longer an error; the size estimate also falls back to a fixed size then instead of throwing.
     */
    protected boolean FRemoteSigningMode;
    /**
     * Created on demand by getRemoteSigningParams and freed by reset and finalizeHandler. While
     * null, remote and asynchronous signing pick certificate index 0; once created, even through a
     * plain getter call, its CertificateIndex is used instead.
     */
    protected TElRemoteSigningParams FRemoteSigningParams;
    /**
     * Ordinal 0 leaves the catalog's /Extensions alone; ordinals 1 to 4 choose which developer
     * extensions saveCustomSignatureProps registers.
     */
    protected TSBPAdESExtensionIdentifierMode FExtensionIdentifierMode;
    /**
     * When true, internalSignHash keeps a non-empty FCollectedRevocationInfo from an earlier
     * signing call or size estimate instead of clearing and recollecting it.
     */
    protected boolean FReuseCollectedRevocationInfo;
    /**
     * Copied into every certificate validator's OfflineMode by collectSingleRevocationInfo.
     */
    protected boolean FOfflineMode;
    /**
     * Asynchronous state written by the signature's initiateAsyncSign inside internalSignHash and
     * handed back to the caller by initiateAsyncSign.
     */
    protected TElDCAsyncState FAsyncState;
    /**
     * Async method stored by initiateAsyncSign; internalSignHash prefers the method in
     * FAsyncSignPars when those parameters are present.
     */
    protected TSBDCAsyncSignMethod FAsyncSignMethod;
    protected TElDCParameters FAsyncSignPars;
    /**
     * Copy of the additional data given to initiateAsyncSign, forwarded to the signature's
     * initiateAsyncSign; released by finalizeHandler.
     */
    protected byte[] FAsyncSignData;
    
    /**
     * Accepts exactly four subfilter names. fpc_unicodestr_compare_equal yields 0 on a match, so
     * the result is false only when all four comparisons are non-zero; for example ETSI.RFC3161
     * gives true and any other name false. adbe.pkcs7.sha1 is accepted and read by
     * loadCustomSignatureProps, although saveCustomSignatureProps never writes it.
     */
    protected boolean isSignatureFormatSupported(String Format)
    {
        boolean result = false;
        if ((system.fpc_unicodestr_compare_equal(Format, "adbe.pkcs7.detached") != 0) && (system.fpc_unicodestr_compare_equal(Format, "ETSI.CAdES.detached") != 0) && (system.fpc_unicodestr_compare_equal(Format, "ETSI.RFC3161") != 0) && (system.fpc_unicodestr_compare_equal(Format, "adbe.pkcs7.sha1") != 0))
            result = false;
        else
            result = true;
        return result;
    }
    
    /**
     * Sets the defaults for a new signature and builds the one-signature CMS that internalSignHash
     * fills: content type PKCS#7 data, message digests inserted, the signing certificate placed in
     * the attributes and marked as a signed attribute, signing time excluded. All three revocation
     * holders, both streams and the document-timestamp info are created here and freed in
     * finalizeHandler.
     */
    @Override
    protected void initialize()
    {
        super.initialize();
        FPAdESSignatureType = TSBPAdESSignatureType.pastEnhanced;
        FUpdateRevocationInfo = true;
        FCMSStream = new TElMemoryStream();
        FCMSDataStream = new TElMemoryStream();
        FCMS = new TElSignedCMSMessage();
        ((TElCMSMessage) FCMS).createNew(SBUtils.emptyArray(), 0, 0);
        FCMS.addSignature();
        FCMS.getSignature(0).setContentType(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA));
        TElCMSSignature signature = FCMS.getSignature(0);
        int signingOptions = FCMS.getSignature(0).getSigningOptions();
        int includeCertToAttributes = SBCMS.csoIncludeCertToAttributes;
        int options = SBCMS.csoInsertMessageDigests | includeCertToAttributes | signingOptions;
        // The AND with the complement runs after the OR, so csoInsertSigningTime is off even if
        // the signature's own options already had it; starting options 0 become
        // csoInsertMessageDigests | csoIncludeCertToAttributes.
        signature.setSigningOptions(~SBCMS.csoInsertSigningTime & options);
        ((TElCMSProperty) FCMS.getSignature(0).getSigningCertificate()).setSigned(true);
        FDSSRevocationInfo = new TElPDFPublicKeyRevocationInfo();
        FCollectedRevocationInfo = new TElPDFPublicKeyRevocationInfo();
        FCustomRevocationInfo = new TElPDFPublicKeyRevocationInfo();
        FDeepValidation = true;
        FAutoCollectRevocationInfo = true;
        FIgnoreChainValidationErrors = false;
        // Signature type, detached flag and hash algorithm id 28929 are only the signing defaults;
        // loadCMS and loadTimestamp replace the hash algorithm with the one found in a loaded
        // signature.
        super.FSignatureType = TSBPDFPublicKeySignatureType.pstPKCS7SHA1;
        super.FDetached = true;
        super.FHashAlgorithm = 28929;
        FForceCompleteChainValidation = false;
        FIncludeRevocationInfoToAdbeAttribute = true;
        FValidationMoment = SBUtils.emptyDateTime();
        FCMSLoaded = false;
        FDocTimestamp = new TElClientTSPInfo();
        FValidationDetails = TSBCMSAdvancedSignatureValidity.casvUnknown;
        FValidationMessage = SBStrUtils.EmptyString;
        FLegacyNonDetachedSig = false;
        FPAdESOptions = SBPAdES.poCompressDSS;
        FSignatureSizeEstimationStrategy = TSBPAdESSignatureSizeEstimationStrategy.psesSmart;
        FPredefinedSignatureSize = 0;
        FRemoteSigningMode = false;
        FRemoteSigningParams = null;
        FExtensionIdentifierMode = TSBPAdESExtensionIdentifierMode.peimNoExtensionIdentifier;
        FReuseCollectedRevocationInfo = false;
        FOfflineMode = false;
        FAsyncSignPars = null;
        FAsyncSignData = SBUtils.emptyArray();
    }
    
    /**
     * Each owned object goes through SBUtils.freeAndNil with a one-element array, and the field is
     * reassigned from that array so it takes whatever reference the call leaves there. The string
     * and byte array are released the same way, and the base class cleans up last, after this
     * handler's objects are gone.
     */
    @Override
    protected void finalizeHandler()
    {
        Object[] cmsRef = new Object[] { FCMS };
        SBUtils.freeAndNil(cmsRef);
        FCMS = (TElSignedCMSMessage) cmsRef[0];
        Object[] cmsStreamRef = new Object[] { FCMSStream };
        SBUtils.freeAndNil(cmsStreamRef);
        FCMSStream = (TElMemoryStream) cmsStreamRef[0];
        Object[] cmsDataStreamRef = new Object[] { FCMSDataStream };
        SBUtils.freeAndNil(cmsDataStreamRef);
        FCMSDataStream = (TElMemoryStream) cmsDataStreamRef[0];
        Object[] dssRevInfoRef = new Object[] { FDSSRevocationInfo };
        SBUtils.freeAndNil(dssRevInfoRef);
        FDSSRevocationInfo = (TElPDFPublicKeyRevocationInfo) dssRevInfoRef[0];
        Object[] customRevInfoRef = new Object[] { FCustomRevocationInfo };
        SBUtils.freeAndNil(customRevInfoRef);
        FCustomRevocationInfo = (TElPDFPublicKeyRevocationInfo) customRevInfoRef[0];
        Object[] collectedRevInfoRef = new Object[] { FCollectedRevocationInfo };
        SBUtils.freeAndNil(collectedRevInfoRef);
        FCollectedRevocationInfo = (TElPDFPublicKeyRevocationInfo) collectedRevInfoRef[0];
        Object[] docTimestampRef = new Object[] { FDocTimestamp };
        SBUtils.freeAndNil(docTimestampRef);
        FDocTimestamp = (TElClientTSPInfo) docTimestampRef[0];
        Object[] remoteSigningParamsRef = new Object[] { FRemoteSigningParams };
        SBUtils.freeAndNil(remoteSigningParamsRef);
        FRemoteSigningParams = (TElRemoteSigningParams) remoteSigningParamsRef[0];
        String[] validationMessageRef = new String[] { FValidationMessage };
        SBUtils.releaseString(validationMessageRef);
        FValidationMessage = validationMessageRef[0];
        FAsyncSignPars = null;
        byte[][] asyncSignDataRef = new byte[][] { FAsyncSignData };
        SBUtils.releaseArray(asyncSignDataRef);
        FAsyncSignData = asyncSignDataRef[0];
        super.finalizeHandler();
    }
    
    /**
     * Writes /SubFilter for the current PAdES type: ordinal 0 gives adbe.pkcs7.detached, 1
     * ETSI.CAdES.detached, 2 ETSI.RFC3161 plus /Type /DocTimeStamp, any other ordinal UNKNOWN.
     * With a non-zero FExtensionIdentifierMode it then makes sure the catalog has an /Extensions
     * dictionary and registers the chosen developer extensions through addExtension, which shares
     * frame.Exts with this method.
     */
    protected void saveCustomSignatureProps(TElPDFDictionary Dict)
    {
        TSBPAdESSaveCustomSignaturePropsVars frame = new TSBPAdESSaveCustomSignaturePropsVars();
        String SubFilter = "";
        TElPDFDictionary Cat = null;
        int ObjNum = 0;
        int GenNum = 0;
        int EL = 0;
        frame.self = this;
        switch (frame.self.FPAdESSignatureType.fpcOrdinal())
        {
            case 0 :
                SubFilter = "adbe.pkcs7.detached";
                break;
            
            case 1 :
                SubFilter = "ETSI.CAdES.detached";
                break;
            
            case 2 :
                SubFilter = "ETSI.RFC3161";
                SBPDFCore.addNameObjectToDictionary(Dict, "Type", "DocTimeStamp");
                break;
            
            default :
                SubFilter = "UNKNOWN";
                break;
            
        }
        SBPDFCore.addNameObjectToDictionary(Dict, "SubFilter", SubFilter);
        if (frame.self.FExtensionIdentifierMode.fpcOrdinal() != 0)
        {
            Cat = frame.self.getDocumentCatalog();
            frame.Exts = SBPDFCore.getDictionaryObjectFromDictionary(Cat, "Extensions", false);
            if (frame.Exts == null)
            {
                frame.Exts = new TElPDFDictionary(frame.self.FPDFFile);
                ((TElPDFArray) (frame.Exts)).setRender(true);
                // Adding a key changes the catalog, so the catalog's indirect wrapper, when it has
                // one, is queued for the incremental xref once.
                Cat.add(SBUtils.bytesOfString("Extensions"), frame.Exts);
                if (((TElPDFObject) Cat).getParent() instanceof TElPDFIndirect)
                    ((TElPDFIndirect) ((TElPDFObject) Cat).getParent()).xrefAddOnce();
                
            }
            
            // Level 2 is used for the ESIC entry; the ADBE entries pass level 8 directly.
            EL = 2;
            // Which developer extensions get registered in the catalog
            switch (frame.self.FExtensionIdentifierMode.fpcOrdinal())
            {
                case 1 :
                    addExtension(frame, "ESIC", "1.7", EL, false);
                    break;
                
                case 2 :
                    addExtension(frame, "ADBE", "1.7", 8, false);
                    break;
                
                // Ordinal 3 leaves an existing ADBE entry untouched, whereas ordinal 2 overwrites
                // its BaseVersion and ExtensionLevel; ordinal 4 writes ESIC as in ordinal 1 and
                // ADBE as in ordinal 3, and ordinals above 4 add nothing.
                case 3 :
                    addExtension(frame, "ADBE", "1.7", 8, true);
                    break;
                
                case 4 :
                    addExtension(frame, "ESIC", "1.7", EL, false);
                    addExtension(frame, "ADBE", "1.7", 8, true);
                    break;
                
            }
        }
    }
    
    /**
     * Creates or updates the ExtName entry of frame.Exts with a BaseVersion name and an
     * ExtensionLevel number. With SkipIfExists set and the entry present it does nothing. A
     * present value of the wrong PDF type is replaced by a fresh one; a matching one is edited in
     * place. Only a dictionary created here is added to frame.Exts, because an existing one is
     * already linked. Example: no ESIC entry and level 2 yield /ESIC << /BaseVersion /1.7
     * /ExtensionLevel 2 >>.
     */
    public static final void addExtension(TSBPAdESSaveCustomSignaturePropsVars frame, String ExtName, String BaseVersion, int ExtensionLevel, boolean SkipIfExists)
    {
        TElPDFDictionary SigExtDict = null;
        TElPDFDictionary ExtDict = null;
        boolean ExtDictCreated = false;
        ExtDict = SBPDFCore.getDictionaryObjectFromDictionary(frame.Exts, ExtName, false);
        if ((ExtDict == null) || SkipIfExists == false)
        {
            if (ExtDict != null)
                ExtDictCreated = false;
            else
            {
                ExtDict = new TElPDFDictionary(frame.self.FPDFFile);
                ((TElPDFArray) (ExtDict)).setRender(true);
                ExtDictCreated = true;
            }
            
            frame.Obj = ExtDict.getItemByName(SBUtils.bytesOfString("BaseVersion"));
            if (frame.Obj == null || !(frame.Obj instanceof TElPDFName))
                SBPDFCore.addNameObjectToDictionary(ExtDict, "BaseVersion", BaseVersion);
            else
                ((TElPDFName) (frame.Obj)).setName(BaseVersion);
            
            frame.Obj = ExtDict.getItemByName(SBUtils.bytesOfString("ExtensionLevel"));
            if (frame.Obj == null || !(frame.Obj instanceof TElPDFReal))
                SBPDFCore.addIntObjectToDictionary(ExtDict, "ExtensionLevel", ExtensionLevel);
            else
                ((TElPDFReal) (frame.Obj)).setIntValue(ExtensionLevel);
            
            if (ExtDictCreated)
                frame.Exts.add(ExtName, ExtDict);
            
        }
        
    }
    
    /**
     * Returns how many bytes to reserve for the signature contents. Strategy ordinal 3 returns the
     * preset size; ordinals 1 and 2 add fixed allowances to the sizes of the signer's issuer name,
     * serial and public key, the stored certificates and the revocation data internalSignHash
     * would embed; any other strategy returns 16384, or 32768 with the adbe attribute. As a side
     * effect the computed branch clears and, with auto collection, refills
     * FCollectedRevocationInfo, which internalSignHash may reuse.
     */
    protected int getEstimatedSignatureSize(boolean AsyncMode)
    {
        TSBPAdESGetEstimatedSignatureSizeVars frame = new TSBPAdESGetEstimatedSignatureSizeVars();
        TElTSPReply Reply = new TElTSPReply();
        byte[] Buf = new byte[0];
        byte[] RepCMS = new byte[0];
        int result = 0;
        int I = 0;
        int Index = 0;
        int CertIDLen = 0;
        int Res = 0;
        int FailureInfo = 0;
        int ServerResult = 0;
        frame.self = this;
        // Strategy ordinal 3 trusts the caller-set size completely, with no certificate lookup or
        // revocation collection.
        if (frame.self.FSignatureSizeEstimationStrategy.fpcOrdinal() == 3)
            result = frame.self.FPredefinedSignatureSize;
        else
            if (frame.self.FSignatureSizeEstimationStrategy.fpcOrdinal() == 1 || frame.self.FSignatureSizeEstimationStrategy.fpcOrdinal() == 2)
        {
            // A document timestamp carries only the timestamp reply, so ordinal 2 reserves a flat
            // 8192 bytes without looking at certificates.
            if (frame.self.FPAdESSignatureType.fpcOrdinal() == 2)
                result = 8192;
            else
            {
                Index = -1;
                if (frame.self.getCertStorage() != null)
                {
                    if (frame.self.getCertStorage().getCount() > 0)
                    {
                        // Local signing uses the first certificate with a private key, the same
                        // choice internalSignHash makes; remote signing instead uses index 0
                        // without params, or the params' index when it is below the storage count,
                        // otherwise Index stays -1. Async mode without remote mode still scans for
                        // a private key here.
                        if (frame.self.FRemoteSigningMode == false)
                        {
                            // Find cert having private key.
                            int stop92 = frame.self.getCertStorage().getCount() - 1;
                            I = 0;
                            if ( stop92 >= I )
                            {
                                I --;
                                do {
                                    I++;
                                    if (frame.self.getCertStorage().getCertificate(I).getPrivateKeyExists())
                                    {
                                        Index = I;
                                        break;
                                    }
                                } while(!(stop92 <= I));
                            }
                            
                        }
                        else
                            if (frame.self.FRemoteSigningParams == null)
                            Index = 0;
                        else
                        {
                            if (frame.self.getCertStorage().getCount() > frame.self.FRemoteSigningParams.getCertificateIndex())
                                Index = frame.self.FRemoteSigningParams.getCertificateIndex();
                            
                        }
                        
                    }
                    
                }
                
                // Index -1 means no usable signing certificate; the else branch below falls back
                // to the fixed size in async or remote mode and throws 721201 otherwise.
                if (Index != -1)
                {
                    // The estimate counts the same collected data that internalSignHash embeds;
                    // with FReuseCollectedRevocationInfo set, internalSignHash keeps this
                    // collection if it is non-empty.
                    frame.self.FCollectedRevocationInfo.clear();
                    if (frame.self.getAutoCollectRevocationInfo())
                    {
                        frame.self.validateChainAndCollectRevocationInfo(frame.self.getCertStorage().getCertificate(Index));
                    }
                    
                    // Worked total for an ordinal-0 signature with empty revocation holders, one
                    // 1000-byte stored certificate, an issuer worth 111 bytes, a 16-byte serial, a
                    // 2048-bit RSA key and no TSP client: 192 + 256 (two empty holders at 128
                    // each) + 1032 + 64 + 111 + 32 + 296 + 531 = 2514.
                    result = 192;
                    if (frame.self.FPAdESSignatureType.fpcOrdinal() == 1)
                    {
                        // The arguments mirror internalSignHash: an ordinal-1 signature stores
                        // revocation data in the CMS and, if FIncludeRevocationInfoToAdbeAttribute
                        // is set, in the adbe attribute; ordinal 0 uses the adbe attribute only,
                        // so IncludeToCMS is false there.
                        result += getRevInfoSize(frame, frame.self.FCollectedRevocationInfo, true, frame.self.FIncludeRevocationInfoToAdbeAttribute);
                        result += getRevInfoSize(frame, frame.self.FCustomRevocationInfo, true, frame.self.FIncludeRevocationInfoToAdbeAttribute);
                    }
                    else
                        if (frame.self.FPAdESSignatureType.fpcOrdinal() == 0)
                    {
                        result += getRevInfoSize(frame, frame.self.FCollectedRevocationInfo, false, true);
                        result += getRevInfoSize(frame, frame.self.FCustomRevocationInfo, false, true);
                    }
                    
                    // Certificates already counted inside either revocation holder are skipped by
                    // getCertStorageCertsSize, so each stored certificate enters this sum at most
                    // once.
                    result += getCertStorageCertsSize(frame, frame.self.FCollectedRevocationInfo, frame.self.FCustomRevocationInfo);
                    result += 64;
                    // Size of the issuer name of the signing certificate
                    CertIDLen = 0;
                    I = 0;
                    int stop153 = frame.self.getCertStorage().getCertificate(Index).getIssuerRDN().getCount() - 1;
                    if ( I <= stop153 )
                    {
                        I--;
                        do {
                            I++;
                            byte[] rdnValue = frame.self.getCertStorage().getCertificate(Index).getIssuerRDN().getValue(I);
                            int valueLen = rdnValue != null ? rdnValue.length : 0;
                            byte[] rdnOID = frame.self.getCertStorage().getCertificate(Index).getIssuerRDN().getOID(I);
                            CertIDLen = ((CertIDLen + (rdnOID != null ? rdnOID.length : 0) + valueLen) + 24);
                        } while(!(stop153 <= I));
                    }
                    
                    // CertIDLen is added here and once more below together with 420, so an issuer
                    // of three attributes with 3-byte OIDs and 10-byte values (3 × 37 = 111) adds
                    // 222 bytes in all.
                    result += CertIDLen;
                    byte[] serialNumber = frame.self.getCertStorage().getCertificate(Index).getSerialNumber();
                    // Serial number length plus 16; a 16-byte serial adds 32.
                    result += (serialNumber != null ? serialNumber.length : 0) + 16;
                    // An RSA key adds its public key size in bits divided by 8, plus 16 and 24;
                    // 2048 bits gives 256 + 16 + 24 = 296. Any other key type gets a flat 3072.
                    if (frame.self.getCertStorage().getCertificate(Index).getKeyMaterial() instanceof TElRSAKeyMaterial)
                    {
                        result += (frame.self.getCertStorage().getCertificate(Index).getPublicKeySize() >>> 3) + 16;
                        result += 24;
                    }
                    else
                        result += 3072;	// some space for various asymmetric public keys.
                    
                    result += CertIDLen + 420;
                    if (frame.self.FTSPClient != null)
                    {
                        // Strategy ordinals other than 2 reserve 8192 for the signature timestamp;
                        // ordinal 2 asks the TSP client for a real timestamp and adds the length
                        // of the returned CMS, or 8192 if the request fails, so estimation itself
                        // contacts the TSP client.
                        if (frame.self.FSignatureSizeEstimationStrategy.fpcOrdinal() != 2)
                            result += 8192;
                        else
                        {
                            // Request a timestamp over a blank digest to measure the reply size
                            frame.self.FTSPClient.setHashAlgorithm(frame.self.FHashAlgorithm);
                            byte[][] bufRef = new byte[][] { Buf };
                            // The buffer length is the digest size in bytes for FHashAlgorithm, so
                            // the request matches what a real signature timestamp will carry.
                            SBUtils.setLength(bufRef, SBUtils.getDigestSizeBits(frame.self.FHashAlgorithm) >>> 3);
                            Buf = bufRef[0];
                            try {
                                Res = frame.self.FTSPClient.timestamp(Buf, Reply);
                                ServerResult = Reply.ServerResult;
                                FailureInfo = Reply.FailureInfo;
                                RepCMS = Reply.ReplyCMS;
                                if (Res != 0)
                                    result += 8192;
                                else
                                    result += RepCMS != null ? RepCMS.length : 0;
                                
                            }
                            finally {
                                byte[][] releasedBuf = new byte[][] { Buf };
                                SBUtils.releaseArray(releasedBuf);
                                Buf = releasedBuf[0];
                                byte[][] releasedRepCMS = new byte[][] { RepCMS };
                                SBUtils.releaseArray(releasedRepCMS);
                                RepCMS = releasedRepCMS[0];
                            }
                        }
                        
                    }
                    
                }
                else
                {
                    if (AsyncMode || frame.self.FRemoteSigningMode)
                    {
                        result = 16384;
                        if (frame.self.FIncludeRevocationInfoToAdbeAttribute)
                            result += 16384;
                        
                    }
                    else
                        throw new EElPDFAdvancedPublicKeySecurityHandlerError(721201, "No signing certificate found");
                    
                }
                
            }
            
        }
        else
        {
            // Strategy ordinals outside 1 to 3 land here: 16384 bytes, doubled to 32768 when the
            // adbe attribute is included.
            result = 16384;
            if (frame.self.FIncludeRevocationInfoToAdbeAttribute)
                result += 16384;
            
        }
        
        return result;
    }

    /**
     * Estimates the bytes one revocation holder adds. Coeff counts the containers each item goes
     * into (CMS, archival attribute), and each certificate, CRL and OCSP response adds Coeff ×
     * (its size + 32); the archival attribute adds 128 once even for an empty holder, and
     * other-info entries are counted only there. Example with both containers: a 1200-byte
     * certificate and a 900-byte OCSP response give 128 + 2 × 1232 + 48 + 2 × 932 = 4504.
     */
    public static final int getRevInfoSize(TSBPAdESGetEstimatedSignatureSizeVars parentFp, TElPDFPublicKeyRevocationInfo RevInfo, boolean IncludeToCMS, boolean IncludeToRevInfoArchival) {
        int result;
        int k;
        int kTo;
        int Coeff;
        result = 0;
        Coeff = 0;
        // each item is counted once for every container it is written to
        if (IncludeToRevInfoArchival) {
            result = result + 128;
            Coeff++;
        }
        if (IncludeToCMS) {
            Coeff++;
        }
        kTo = RevInfo.getCertificates().getCount()-1;
        for (k = 0; k <= kTo; k++) {
            result = result + (Coeff*(RevInfo.getCertificates().getCertificate(k).getCertificateSize()+32));
        }
        kTo = RevInfo.getCRLCount()-1;
        for (k = 0; k <= kTo; k++) {
            result = result + (Coeff*(RevInfo.getCRL(k).getCRLSize()+32));
        }
        if (RevInfo.getOCSPResponseCount()>0) {
            if (IncludeToCMS) {
                result = result + 48;
            }
            kTo = RevInfo.getOCSPResponseCount()-1;
            for (k = 0; k <= kTo; k++) {
                byte[] ocspResponse = RevInfo.getOCSPResponse(k);
                result = result + (Coeff*((ocspResponse!=null?ocspResponse.length:0)+32));
            }
        }
        if (IncludeToRevInfoArchival && (RevInfo.getOtherInfo().getCount()>0)) {
            kTo = RevInfo.getOtherInfo().getCount()-1;
            for (k = 0; k <= kTo; k++) {
                byte[] value = RevInfo.getOtherInfo().getValue(k);
                int valueLength = value!=null?value.length:0;
                byte[] oid = RevInfo.getOtherInfo().getOID(k);
                result = result + ((oid!=null?oid.length:0)+valueLength+32);
            }
        }
        return result;
    }

    /**
     * Sums size + 32 for each certificate in the handler's storage that appears in neither
     * revocation holder, since those are counted by getRevInfoSize; a null or empty storage adds
     * 0. Example: three stored 800-byte certificates, one also in RevInfoA, give 2 × 832 = 1664.
     */
    public static final int getCertStorageCertsSize(TSBPAdESGetEstimatedSignatureSizeVars parentFp, TElPDFPublicKeyRevocationInfo RevInfoA, TElPDFPublicKeyRevocationInfo RevInfoB) {
        int result;
        int k;
        int kTo;
        result = 0;
        if (parentFp.self.getCertStorage() != null) {
            kTo = parentFp.self.getCertStorage().getCount()-1;
            for (k = 0; k <= kTo; k++) {
                // only certificates not already present in either revocation info are counted
                if ((RevInfoA.getCertificates().indexOf(parentFp.self.getCertStorage().getCertificate(k))<0) && (RevInfoB.getCertificates().indexOf(parentFp.self.getCertStorage().getCertificate(k))<0)) {
                    result = result + (parentFp.self.getCertStorage().getCertificate(k).getCertificateSize()+32);
                }
            }
        }
        return result;
    }

    /**
     * Starts an asynchronous signature: the method, parameters and a copy of AdditionalData are
     * stored first because internalSignHash reads them in its async branch, then the pre-signed
     * CMS bytes are returned and the state produced by the signature is passed out through
     * State[0]. completeAsyncSign later takes both.
     */
    protected byte[] initiateAsyncSign(byte[] Hash, int StartIndex, int Count, TSBDCAsyncSignMethod AsyncSignMethod, TElDCParameters Pars, byte[] AdditionalData, TElDCAsyncState [] State) {
        byte[] result;
        FAsyncSignMethod = AsyncSignMethod;
        FAsyncSignPars = Pars;
        FAsyncSignData = SBUtils.cloneArray(AdditionalData);
        result = internalSignHash(Hash, StartIndex, Count, true);
        State[0] = FAsyncState;
        return result;
    }

    /**
     * Finishes an asynchronous signature on a separate CMS parsed from PreSig, leaving FCMS
     * untouched: signature 0 receives the async result from State, gets a timestamp when a TSP
     * client is set, and the whole message is serialized into a byte array sized from the output
     * stream. A PreSig without any signature throws 721409. All temporary objects are freed in
     * finally blocks even on failure.
     */
    protected byte[] completeAsyncSign(byte[] PreSig, TElDCAsyncState State) {
        byte[] result;
        TElSignedCMSMessage CMS;
        TElMemoryStream Stm;
        TElMemoryStream DestStm;
        TElCMSSignature Sig;
        result = new byte[0];
        DestStm = null;
        Stm = new TElMemoryStream();
        CMS = new TElSignedCMSMessage();
        try {
            Stm.write(PreSig, 0, PreSig!=null?PreSig.length:0);
            Stm.setPosition(0);
            CMS.open(Stm, null, 0, 0);

            if (CMS.getSignatureCount()<1) {
                throw new EElPDFSecurityHandlerError(721409, "Pre-signature is bad");
            }
            Sig = CMS.getSignature(0);
            Sig.completeAsyncSign(State);
            if (getTSPClient() != null) {
                Sig.addTimestamp(getTSPClient());
            }
            DestStm = new TElMemoryStream();
            try {
                CMS.save(DestStm);
                {
                    byte[][] resultRef = new byte[][] { result };
                    SBUtils.setLength(resultRef, (int)(DestStm.getSize()));
                    result = resultRef[0];
                }

                DestStm.setPosition(0);
                DestStm.read(result, 0, result!=null?result.length:0);
            }
            finally {
                SBUtils.freeAndNil(new Object[] { DestStm });
            }
        }
        finally {
            SBUtils.freeAndNil(new Object[] { CMS });
            SBUtils.freeAndNil(new Object[] { Stm });
        }

        return result;
    }

    /**
     * Returns the additional data carried in an async state as read by TElCMSSignature's
     * class-level helper; this handler adds nothing of its own.
     */
    protected byte[] extractAsyncData(TElDCAsyncState State) {
        byte[] result;
        result = TElCMSSignature.extractAdditionalDataFromAsyncState(TElCMSSignature.class, State);
        return result;
    }

    /**
     * Produces the signature contents for the hash slice Hash[StartIndex, StartIndex + Count). A
     * document timestamp returns the TSP reply CMS for the slice. Otherwise it picks the signing
     * certificate, refreshes collected revocation data, embeds collected and custom data as the
     * PAdES type requires, sets the slice as detached hashed content, then either signs now
     * (locally or remotely, with events and a timestamp) or, with AsyncMode, only initiates async
     * signing; FCMS is then serialized and returned.
     */
    protected final byte[] internalSignHash(byte[] Hash, int StartIndex, int Count, boolean AsyncMode) {
        try {
        byte[] result;
        TSBPAdESInternalSignHashVars nestedVars;
        nestedVars = new TSBPAdESInternalSignHashVars();
        TElTSPReply Reply;
        Reply = new TElTSPReply();
        result = new byte[0];
        byte[] Buf;
        byte[] RepCMS;
        String S;
        TElMemoryStream MS;
        int Res;
        int FailureInfo;
        int I;
        int Index;
        int ServerResult;
        boolean CertFound;
        TSBDCAsyncSignMethod AsyncSignMethod;
        Buf = new byte[0];
        RepCMS = new byte[0];
        S = "";
        MS = null;
        Res = 0;
        FailureInfo = 0;
        AsyncSignMethod = TSBDCAsyncSignMethod.asmPKCS1;
        nestedVars.self = this;
        try {
        // Ordinal 2 is the document timestamp written as ETSI.RFC3161 by saveCustomSignatureProps;
        // it needs no certificate and fails with 721205 without a TSP client.
        if (nestedVars.self.FPAdESSignatureType.fpcOrdinal() == 2) {
            if (nestedVars.self.FTSPClient == null) {
                throw new EElPDFAdvancedPublicKeySecurityHandlerError(721205, "TSP client component not found");
            }
            nestedVars.self.FTSPClient.setHashAlgorithm(nestedVars.self.FHashAlgorithm);
            {
                byte[][] bufRef = new byte[][] { Buf };
                SBUtils.setLength(bufRef, Count);
                Buf = bufRef[0];
            }

            // Only Count bytes from StartIndex are copied, so the TSP request covers exactly the
            // hash slice the caller supplied.
            SBUtils.sbMove(Hash,StartIndex,Buf,0,Buf!=null?Buf.length:0);
            Res = nestedVars.self.FTSPClient.timestamp(Buf, Reply);
            ServerResult = Reply.ServerResult;
            FailureInfo = Reply.FailureInfo;
            RepCMS = Reply.ReplyCMS;
            // Any non-zero timestamp result is fatal here, with the server's failure info placed
            // into the message; no FIgnoreTimestampFailure check applies to document timestamps.
            if (Res != 0) {
                throw new EElPDFAdvancedPublicKeySecurityHandlerError(721413, Res, "Timestamping failed (failure info is %d)", FailureInfo);
            }
            result = SBUtils.cloneArray(RepCMS);
        }
        else {
            // The first certificate with a private key is the local signer; the scan stops at the
            // first hit, so storage order decides when several certificates have keys.
            Index = -1;
            if (nestedVars.self.getCertStorage() != null) {
                int iTo = nestedVars.self.getCertStorage().getCount()-1;
                for (I = 0; I <= iTo; I++) {
                    if (nestedVars.self.getCertStorage().getCertificate(I).getPrivateKeyExists()) {
                        Index = I;
                        break;
                    }
                }
            }
            // Without a private-key certificate, local signing fails with 721201; remote and async
            // signing continue and choose their index below.
            if ((Index == -1) && !(nestedVars.self.FRemoteSigningMode) && !(AsyncMode)) {
                throw new EElPDFAdvancedPublicKeySecurityHandlerError(721201, "No signing certificate found");
            }

            // Remote and async signing override the scan result: the params' CertificateIndex when
            // params exist, otherwise 0. That index may be out of range, which CertFound records
            // instead of failing.
            if (nestedVars.self.FRemoteSigningMode || AsyncMode) {
                if (nestedVars.self.FRemoteSigningParams == null) {
                    Index = 0;
                }
                else {
                    Index = nestedVars.self.FRemoteSigningParams.getCertificateIndex();
                }
            }
            // CertFound gates revocation collection and the certificate-based async initiation;
            // both run only when Index points inside a non-null storage.
            if ((Index == -1) || (nestedVars.self.getCertStorage() == null) || (nestedVars.self.getCertStorage().getCount() <= Index)) {
                CertFound = false;
            }
            else {
                CertFound = true;
            }
            // FCMS must still hold exactly one signature, as left by initialize or reset; any
            // other count throws 721411 before anything is embedded.
            if (nestedVars.self.FCMS.getSignatureCount() != 1) {
                throw new EElPDFAdvancedPublicKeySecurityHandlerError(721411, "Exactly one signature is allowed");
            }

            // Collected revocation info is rebuilt; it is kept only when it is non-empty and
            // FReuseCollectedRevocationInfo is set.
            if (!(!(nestedVars.self.FCollectedRevocationInfo.isEmpty())) || !(nestedVars.self.FReuseCollectedRevocationInfo)) {
                nestedVars.self.FCollectedRevocationInfo.clear();
                if (nestedVars.self.getAutoCollectRevocationInfo() && CertFound) {
                    nestedVars.self.validateChainAndCollectRevocationInfo(nestedVars.self.getCertStorage().getCertificate(Index));
                }
            }
            // Ordinal 1 (ETSI.CAdES.detached) puts revocation data into the CMS certificate and
            // CRL stores and the signature's revocation values, and optionally into the adbe
            // attribute; ordinal 0 uses only the adbe attribute, which lives among the signed
            // attributes. getEstimatedSignatureSize mirrors this split.
            if (nestedVars.self.FPAdESSignatureType.fpcOrdinal() == 1) {
                addRevInfoToCMS(nestedVars, nestedVars.self.FCollectedRevocationInfo);
                addRevInfoToCMS(nestedVars, nestedVars.self.FCustomRevocationInfo);
                if (nestedVars.self.FIncludeRevocationInfoToAdbeAttribute) {
                    addRevInfoToAdbeRevInfoArchivalAttribute(nestedVars, nestedVars.self.FCollectedRevocationInfo, nestedVars.self.FCustomRevocationInfo);
                }
            }
            else {
                if (nestedVars.self.FPAdESSignatureType.fpcOrdinal() == 0) {
                    addRevInfoToAdbeRevInfoArchivalAttribute(nestedVars, nestedVars.self.FCollectedRevocationInfo, nestedVars.self.FCustomRevocationInfo);
                }
            }
            // The hash slice becomes the content, flagged with setContentIsHash(true), and the
            // message is made detached so the hash bytes themselves are not embedded in the
            // output.
            nestedVars.self.FCMS.getContent().init(Hash, StartIndex, Count);
            nestedVars.self.FCMS.getContent().setContentIsHash(true);
            nestedVars.self.FCMS.setCertStorage(nestedVars.self.FCertStorage);
            nestedVars.self.FCMS.getSignature(0).setDigestAlgorithm(nestedVars.self.FHashAlgorithm);
            // With poUseSigningCertificateV2 set, the signing-certificate attribute is forced to
            // version 2 and its fingerprint algorithm becomes id 28932; without it the signature
            // keeps its existing options.
            if (SBPAdES.poUseSigningCertificateV2 == (SBPAdES.poUseSigningCertificateV2 & nestedVars.self.FPAdESOptions)) {
                nestedVars.self.FCMS.getSignature(0).setSigningOptions(SBCMS.csoForceSigningCertificateV2Usage | nestedVars.self.FCMS.getSignature(0).getSigningOptions());
                nestedVars.self.FCMS.getSignature(0).setFingerprintAlgorithm(28932);
            }
            nestedVars.self.FCMS.setDetached(true);
            nestedVars.self.FCMS.setUseUndefSize(SBPAdES.poUseUndefBEREncoding == (SBPAdES.poUseUndefBEREncoding & nestedVars.self.FPAdESOptions));
            if (!(AsyncMode)) {
                // FOnBeforeSign receives FCMS once attributes and content are prepared and before
                // any signature value is computed; FOnAfterSign receives it after signing but
                // before the timestamp is added.
                nestedVars.self.doBeforeSign(nestedVars.self.FCMS);
                if (!(nestedVars.self.FRemoteSigningMode)) {
                    nestedVars.self.FCMS.getSignature(0).sign(nestedVars.self.getCertStorage().getCertificate(Index), nestedVars.self.getCertStorage());
                }
                else {
                    // Remote signing hands remoteSignCallback to the signature by method name and
                    // parameter types; Class.forName can throw a checked ClassNotFoundException,
                    // which the outer catch passes on unchanged through rethrow. Calling
                    // getRemoteSigningParams here also creates the params object if it was still
                    // null.
                    nestedVars.self.FCMS.getSignature(0).signRemote(nestedVars.self.getCertStorage().getCertificate(Index), new TSBCMSRemoteSignCallback(nestedVars.self, "remoteSignCallback", new Class[]  { TObject.class, TObject.class, Class.forName("[B"), Class.forName("[[B") }), nestedVars.self.getRemoteSigningParams().getExternalHashCalculation(), nestedVars.self, nestedVars.self.getCertStorage());
                }
                nestedVars.self.doAfterSign(nestedVars.self.FCMS);
                // A timestamp failure is rethrown when SBUtils.defaultExceptionHandler returns
                // true or FIgnoreTimestampFailure is false; otherwise the signature is returned
                // without a timestamp.
                if (nestedVars.self.FTSPClient != null) {
                    try {
                        nestedVars.self.FCMS.getSignature(0).addTimestamp(nestedVars.self.FTSPClient);
                    }
                    catch (Exception e) {
                        if (SBUtils.defaultExceptionHandler(e)) {
                            throw e;
                        }
                        else {
                            if (!(nestedVars.self.FIgnoreTimestampFailure)) {
                                throw e;
                            }
                        }
                    }
                }
            }
            else {
                // Async mode takes the method from FAsyncSignPars when present, else the one
                // stored by initiateAsyncSign. Method ordinal 0 with a valid certificate index
                // initiates with that certificate and storage; any other case initiates without a
                // certificate. FAsyncState goes in and out through a one-element array.
                if (nestedVars.self.FAsyncSignPars != null) {
                    AsyncSignMethod = nestedVars.self.FAsyncSignPars.getAsyncSignMethod();
                }
                else {
                    AsyncSignMethod = nestedVars.self.FAsyncSignMethod;
                }
                nestedVars.self.doBeforeSign(nestedVars.self.FCMS);
                if (CertFound && (0 == AsyncSignMethod.fpcOrdinal())) {
                    TElDCAsyncState [] _state;
                    _state = new TElDCAsyncState [1];
                    _state[0] = nestedVars.self.FAsyncState;
                    nestedVars.self.FCMS.getSignature(0).initiateAsyncSign(nestedVars.self.getCertStorage().getCertificate(Index), nestedVars.self.getCertStorage(), nestedVars.self.FAsyncSignPars, AsyncSignMethod, nestedVars.self.FAsyncSignData, _state);
                    nestedVars.self.FAsyncState = _state[0];
                }
                else {
                    TElDCAsyncState [] _state1;
                    _state1 = new TElDCAsyncState [1];
                    _state1[0] = nestedVars.self.FAsyncState;
                    nestedVars.self.FCMS.getSignature(0).initiateAsyncSign(nestedVars.self.FAsyncSignPars, AsyncSignMethod, nestedVars.self.FAsyncSignData, _state1);
                    nestedVars.self.FAsyncState = _state1[0];
                }
                nestedVars.self.doAfterSign(nestedVars.self.FCMS);
            }
            // FCMS is serialized to a fresh stream and the result array is sized to the stream
            // length before reading, so the returned bytes are exactly the encoded CMS.
            MS = new TElMemoryStream();
            try {
                nestedVars.self.FCMS.save(MS);
                MS.setPosition(0);
                {
                    byte[][] resultRef = new byte[][] { result };
                    SBUtils.setLength(resultRef, (int)(MS.getLength()));
                    result = resultRef[0];
                }

                MS.read(result, 0, result!=null?result.length:0);
            }
            finally {
                SBUtils.freeAndNil(new Object[] { MS });
            }

        }
        }
        finally {
            // Buf, RepCMS and S are released on every exit path, including the exception paths
            // above.
            SBUtils.releaseArray(new byte[][] { Buf });
            SBUtils.releaseArray(new byte[][] { RepCMS });
            SBUtils.releaseString(new String[] { S });
        }

        return result;
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves unchanged; rethrow only lets the method
            // compile without a throws clause.
            throw rethrow(thrown);
        }
    }

    /**
     * Merges one revocation holder into FCMS for an enhanced signature: certificates go to the
     * message's certificate store, CRLs to its CRL store, and OCSP responses are loaded from their
     * raw bytes into the signature's revocation values, which are switched to included only when
     * there is at least one response.
     */
    public static final void addRevInfoToCMS(final TSBPAdESInternalSignHashVars parentFp, TElPDFPublicKeyRevocationInfo RevInfo)
    {
        int J = 0;
        byte[] item = new byte[0];

        try
        {
            byte[][] itemRef = new byte[][] { item };
            SBUtils.setLength(itemRef, 0);
            item = itemRef[0];
            for(int svarI=0, svarC=RevInfo.getCertificates().getCount()-1; svarI<=svarC; svarI++)
            {
                parentFp.self.FCMS.getCertificates().add(RevInfo.getCertificates().getCertificate(svarI), false);
            }
            for(int svarI=0, svarC=RevInfo.getCRLCount()-1; svarI<=svarC; svarI++)
            {
                parentFp.self.FCMS.getCRLs().add(RevInfo.getCRL(svarI));
            }
            if (RevInfo.getOCSPResponseCount() > 0)
            {
                ((TElCMSProperty)parentFp.self.FCMS.getSignature(0).getRevocationValues()).setIncluded(true);
                for(int svarI=0, svarC=RevInfo.getOCSPResponseCount()-1; svarI<=svarC; svarI++)
                {
                    J = parentFp.self.FCMS.getSignature(0).getRevocationValues().addOCSPResponse();
                    item = RevInfo.getOCSPResponse(svarI);
                    parentFp.self.FCMS.getSignature(0).getRevocationValues().getOCSPResponse(J).load(item, 0, (item  != null) ? item.length : 0);
                }

            }

        }
        finally
        {
            byte[][] itemRef = new byte[][] { item };
            SBUtils.releaseArray(itemRef);
            item = itemRef[0];
        }
    }

    /**
     * Returns OcspData re-encoded by TElOCSPResponse.saveFull, sized by a first call with an empty
     * buffer and trimmed to the size reported by the second. Any failure, from parsing or saving,
     * falls back to a copy of the input bytes, so a response that cannot be re-encoded is still
     * written in its original form.
     */
    public static final byte[] convertToFullResponse(final TSBPAdESInternalSignHashVars parentFp, byte[] OcspData)
    {
        byte[] result = new byte[0];
        TElOCSPResponse ocsp = null;
        TSBInteger size = new TSBInteger();

        try
        {
            ocsp = new TElOCSPResponse();
            try
            {
                ocsp.load(OcspData, 0, (OcspData  != null) ? OcspData.length : 0);
                result = SBUtils.emptyArray();
                TSBInteger.assign(0).fpcDeepCopy(size);
                // first call only reports the needed size
                ocsp.saveFull(result, 0, size);
                byte[][] resultRef = new byte[][] { result };
                SBUtils.setLength(resultRef, TSBInteger.assign(size));
                result = resultRef[0];
                ocsp.saveFull(result, 0, size);
                resultRef = new byte[][] { result };
                SBUtils.setLength(resultRef, TSBInteger.assign(size));
                result = resultRef[0];
            }
            finally
            {
                Object[] ocspRef = new Object[] { ocsp };
                SBUtils.freeAndNil(ocspRef);
                ocsp = (TElOCSPResponse) ocspRef[0];
            }

        }
        catch (java.lang.Throwable e)
        {
            result = SBUtils.cloneArray(OcspData);
        }
        return result;
    }

	/**
	 * Builds the adbe revocation-info-archival value from two holders and appends it as a new
	 * custom signed attribute of signature 0. The value is a SEQUENCE with an optional [0] holding
	 * a SEQUENCE of CRLs, [1] a SEQUENCE of OCSP responses and [2] a SEQUENCE of (OID, OCTET
	 * STRING) pairs, each present only when either holder has such items; A's items precede B's.
	 * Certificates are never written here, and holders with only certificates produce no
	 * attribute.
	 */
	public static final void addRevInfoToAdbeRevInfoArchivalAttribute(final TSBPAdESInternalSignHashVars parentFp, TElPDFPublicKeyRevocationInfo RevInfoA, TElPDFPublicKeyRevocationInfo RevInfoB)
    {
    	int J = 0;
        int itemSize = 0;
        byte[] item = new byte[0];
        TElASN1ConstrainedTag seq = null;
        TElASN1ConstrainedTag exp = null;
        TElASN1ConstrainedTag otherInfo = null;
        TElASN1SimpleTag cnt = null;

        try
        {
            if ((RevInfoA.getCRLCount() > 0) || (RevInfoA.getOCSPResponseCount() > 0) || (RevInfoA.getOtherInfo().getCount() > 0) ||
                (RevInfoB.getCRLCount() > 0) || (RevInfoB.getOCSPResponseCount() > 0) || (RevInfoB.getOtherInfo().getCount() > 0))
            {
                seq = TElASN1ConstrainedTag.createInstance();
                try
                {
                    // SEQUENCE
                    seq.setTagId((byte) 48);
                    if ((RevInfoA.getCRLCount() > 0) || (RevInfoB.getCRLCount() > 0))
                    {
                        exp = (TElASN1ConstrainedTag) seq.getField(seq.addField(true));
                        // [0] constructed, context-specific
                        exp.setTagId((byte) -96);
                        exp = (TElASN1ConstrainedTag) exp.getField(exp.addField(true));
                        exp.setTagId((byte) 48);
                        for(int svarI=0, svarC=RevInfoA.getCRLCount()-1; svarI<=svarC; svarI++)
                        {
                            // Each CRL is saved twice: the first call reports the needed size, the
                            // buffer is sized, and only when the second save returns 0 is the CRL
                            // added; a CRL that fails to save is left out.
                            itemSize = 0;
                            int[] itemSizeRef = new int[] { itemSize };
                            RevInfoA.getCRL(svarI).saveToBuffer(item, itemSizeRef);
                            itemSize = itemSizeRef[0];
                            byte[][] itemRef = new byte[][] { item };
                            SBUtils.setLength(itemRef, itemSize);
                            item = itemRef[0];
                            itemSizeRef = new int[] { itemSize };
                            int saveResult = RevInfoA.getCRL(svarI).saveToBuffer(item, itemSizeRef);
                            itemSize = itemSizeRef[0];
                            if (saveResult == 0)
                            {
                                itemRef = new byte[][] { item };
                                SBUtils.setLength(itemRef, itemSize);
                                item = itemRef[0];
                                cnt = (TElASN1SimpleTag) exp.getField(exp.addField(false));
                                // WriteHeader false embeds the saved DER bytes as they are, so the
                                // element is the encoded CRL itself rather than a new tag wrapping
                                // it.
                                cnt.setWriteHeader(false);
                                cnt.setContent(SBUtils.cloneArray(item));
                            }

                        }
                        for(int svarI=0, svarC=RevInfoB.getCRLCount()-1; svarI<=svarC; svarI++)
                        {
                            itemSize = 0;
                            int[] itemSizeRef = new int[] { itemSize };
                            RevInfoB.getCRL(svarI).saveToBuffer(item, itemSizeRef);
                            itemSize = itemSizeRef[0];
                            byte[][] itemRef = new byte[][] { item };
                            SBUtils.setLength(itemRef, itemSize);
                            item = itemRef[0];
                            itemSizeRef = new int[] { itemSize };
                            int saveResult = RevInfoB.getCRL(svarI).saveToBuffer(item, itemSizeRef);
                            itemSize = itemSizeRef[0];
                            if (saveResult == 0)
                            {
                                itemRef = new byte[][] { item };
                                SBUtils.setLength(itemRef, itemSize);
                                item = itemRef[0];
                                cnt = (TElASN1SimpleTag) exp.getField(exp.addField(false));
                                cnt.setWriteHeader(false);
                                cnt.setContent(SBUtils.cloneArray(item));
                            }

                        }

                    }
                    if ((RevInfoA.getOCSPResponseCount() > 0) || (RevInfoB.getOCSPResponseCount() > 0))
                    {
                        exp = (TElASN1ConstrainedTag) seq.getField(seq.addField(true));
                        // [1] constructed, context-specific
                        exp.setTagId((byte) -95);
                        exp = (TElASN1ConstrainedTag) exp.getField(exp.addField(true));
                        exp.setTagId((byte) 48);
                        for(int svarI=0, svarC=RevInfoA.getOCSPResponseCount()-1; svarI<=svarC; svarI++)
                        {
                            cnt = (TElASN1SimpleTag) exp.getField(exp.addField(false));
                            cnt.setWriteHeader(false);
                            // OCSP responses go through convertToFullResponse, so the stored form
                            // is the full response encoding whenever parsing succeeds.
                            cnt.setContent(convertToFullResponse(parentFp, RevInfoA.getOCSPResponse(svarI)));
                        }
                        for(int svarI=0, svarC=RevInfoB.getOCSPResponseCount()-1; svarI<=svarC; svarI++)
                        {
                            cnt = (TElASN1SimpleTag) exp.getField(exp.addField(false));
                            cnt.setWriteHeader(false);
                            cnt.setContent(convertToFullResponse(parentFp, RevInfoB.getOCSPResponse(svarI)));
                        }

                    }
                    if ((RevInfoA.getOtherInfo().getCount() > 0) || (RevInfoB.getOtherInfo().getCount() > 0))
                    {
                        exp = (TElASN1ConstrainedTag) seq.getField(seq.addField(true));
                        // [2] constructed, context-specific
                        exp.setTagId((byte) -94);
                        exp = (TElASN1ConstrainedTag) exp.getField(exp.addField(true));
                        exp.setTagId((byte) 48);
                        for(int svarI=0, svarC=RevInfoA.getOtherInfo().getCount()-1; svarI<=svarC; svarI++)
                        {
                            otherInfo = (TElASN1ConstrainedTag) exp.getField(exp.addField(true));
                            otherInfo.setTagId((byte) 48);
                            cnt = (TElASN1SimpleTag) otherInfo.getField(otherInfo.addField(false));
                            // OBJECT IDENTIFIER
                            cnt.setTagId((byte) 6);
                            cnt.setContent(RevInfoA.getOtherInfo().getOID(svarI));
                            cnt = (TElASN1SimpleTag) otherInfo.getField(otherInfo.addField(false));
                            // OCTET STRING
                            cnt.setTagId((byte) 4);
                            cnt.setContent(RevInfoA.getOtherInfo().getValue(svarI));
                        }
                        for(int svarI=0, svarC=RevInfoB.getOtherInfo().getCount()-1; svarI<=svarC; svarI++)
                        {
                            otherInfo = (TElASN1ConstrainedTag) exp.getField(exp.addField(true));
                            otherInfo.setTagId((byte) 48);
                            cnt = (TElASN1SimpleTag) otherInfo.getField(otherInfo.addField(false));
                            cnt.setTagId((byte) 6);
                            cnt.setContent(RevInfoB.getOtherInfo().getOID(svarI));
                            cnt = (TElASN1SimpleTag) otherInfo.getField(otherInfo.addField(false));
                            cnt.setTagId((byte) 4);
                            cnt.setContent(RevInfoB.getOtherInfo().getValue(svarI));
                        }

                    }
                    // The finished SEQUENCE is encoded in two passes like the CRLs: a size query,
                    // a resize, then the real save, with the array trimmed to the final size.
                    itemSize = 0;
                    byte[][] itemRef = new byte[][] { item };
                    int[] itemSizeRef = new int[] { itemSize };
                    seq.saveToBuffer(itemRef, itemSizeRef);
                    item = itemRef[0];
                    itemSize = itemSizeRef[0];
                    itemRef = new byte[][] { item };
                    SBUtils.setLength(itemRef, itemSize);
                    item = itemRef[0];
                    itemRef = new byte[][] { item };
                    itemSizeRef = new int[] { itemSize };
                    seq.saveToBuffer(itemRef, itemSizeRef);
                    item = itemRef[0];
                    itemSize = itemSizeRef[0];
                    itemRef = new byte[][] { item };
                    SBUtils.setLength(itemRef, itemSize);
                    item = itemRef[0];
                }
                finally
                {
                    Object[] seqRef = new Object[] { seq };
                    SBUtils.freeAndNil(seqRef);
                    seq = (TElASN1ConstrainedTag) seqRef[0];
                }

                // The attribute is appended at the current count, so calling this twice on the
                // same signature leaves two archival attributes.
                J = parentFp.self.FCMS.getSignature(0).getCustomSignedAttributes().getCount();
                parentFp.self.FCMS.getSignature(0).getCustomSignedAttributes().setCount(J + 1);
                parentFp.self.FCMS.getSignature(0).getCustomSignedAttributes().setAttribute(J, TByteArrayConst.assign(SBPDFSecurity.SB_OID_ADBE_REVOCATION_INFO_ARCHIVAL));
                parentFp.self.FCMS.getSignature(0).getCustomSignedAttributes().getValue(J).add(item);
            }

        }
        finally
        {
            byte[][] itemRef = new byte[][] { item };
            SBUtils.releaseArray(itemRef);
            item = itemRef[0];
        }
    }

    /**
     * Accepts only signature-type ordinal 1 and rejects every other type with 721412, after the
     * base preparation has already run.
     */
    @Override
    protected void preInitializeSigning(TElPDFFile F)
    {
        super.preInitializeSigning(F);

        switch (this.getSignatureType().fpcOrdinal())
        {
            case 1:
                break;
            default:
                throw new EElPDFAdvancedPublicKeySecurityHandlerError(721412, "Bad signature type (only PKCS#7/CMS signatures are supported by this handler)");
        }

    }

    /**
     * Synchronous signing entry point: both the PDF and PKI license features are checked before
     * internalSignHash runs with AsyncMode false.
     */
    protected byte[] signHash(byte[] Hash, int StartIndex, int Count)
    {
        byte[] result = new byte[0];
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltPDF))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltPKI))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        result = internalSignHash(Hash, StartIndex, Count, false);
        return result;
    }

	
	/**
	 * State shared between validateHash and its helper routines.
	 */
	static final class SBPAdESValidationVars
	{
		/**
		 * Handler whose FCMS, revocation holders and validation fields the helpers read and write.
		 */
		TElPDFAdvancedPublicKeySecurityHandler self;
		/**
		 * Signature 0 of FCMS, set after loadCMS and read by the revocation extractors.
		 */
		TElCMSSignature Sig;
	}
	
	/**
	 * Validation entry point; it checks the same two license features as signHash before
	 * delegating to internalValidateHash.
	 */
	protected boolean validateHash(byte[] Hash, int StartIndex, int Count)
	{
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltPDF)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltPKI)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		return internalValidateHash(Hash, StartIndex, Count);
	}

	/**
	 * validateHash, behind its licence checks.
	 */
	final boolean internalValidateHash(byte[] Hash, int StartIndex, int Count)
	{
		boolean result = false;
		SBPAdESValidationVars vars = new SBPAdESValidationVars();
		byte[] Imprint = new byte[0];
		byte[] CMSContent = new byte[0];
		TSBCMSSignatureValidity SigValidity = TSBCMSSignatureValidity.csvValid;
		vars.self = this;
		try
		{
			result = false;
			vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvUnknown;
			vars.self.FValidationMessage = "";
			byte[][] ImprintRef = new byte[][] { Imprint };
			SBUtils.setLength(ImprintRef, 0);
			Imprint = ImprintRef[0];
			// Reparsing with the hash gives the CMS the document hash as detached content, except
			// for document timestamps and legacy adbe.pkcs7.sha1 signatures; loadCMS also
			// refreshes FHashAlgorithm and FCertificates.
			vars.self.loadCMS(Hash, StartIndex, Count);
			extractSigningCertsInfoAndTimestamps(vars);
			vars.Sig = vars.self.FCMS.getSignature(0);
			// FRevocationInfo is rebuilt from this signature on every call, and
			// collectSingleRevocationInfo later offers it to the validator as known revocation
			// data.
			vars.self.FRevocationInfo.clear();
			// Non-basic types read the CMS stores and revocation values, plus the adbe attribute
			// when FIncludeRevocationInfoToAdbeAttribute is set; basic signatures read only the
			// adbe attribute.
			if (vars.self.FPAdESSignatureType != TSBPAdESSignatureType.pastBasic)
			{
				extractRevocationInfoFromAdvancedSignature(vars);
				if (vars.self.FIncludeRevocationInfoToAdbeAttribute)
				{
					extractRevocationInfoFromBasicSignature(vars);
				}
			}
			else
			{
				extractRevocationInfoFromBasicSignature(vars);
			}
			// A document timestamp is checked by comparing its hashed-data imprint with the hash
			// slice: a length other than Count or any differing byte marks it corrupted and
			// returns false before the token signature is checked.
			if (vars.self.FPAdESSignatureType == TSBPAdESSignatureType.pastDocumentTimestamp)
			{
				Imprint = vars.self.FDocTimestamp.getHashedData();
				if ((((Imprint != null) ? Imprint.length : 0) != Count) || (!(SBUtils.compareMem(Imprint, 0, Hash, StartIndex, Count))))
				{
					vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
					return result;
				}
			}
			else
			{
				if (vars.self.FPAdESSignatureType == TSBPAdESSignatureType.pastEnhanced)
				{
					// For enhanced signatures the signing-certificate attribute must match the
					// signer's certificate; a mismatch throws 721416 unless
					// poTolerateMissingSigningCertificate is set, in which case validation
					// continues.
					if (!(checkSigningCertificate(vars)))
					{
						if ((vars.self.FPAdESOptions & SBPAdES.poTolerateMissingSigningCertificate) == 0)
						{
							throw new EElPDFAdvancedPublicKeySecurityHandlerError(721416, "Bad signing certificate attribute");
						}
					}
				}
				if (!(vars.self.FLegacyNonDetachedSig))
				{
					byte[] messageDigest = vars.Sig.getMessageDigest();
					// An absent or empty messageDigest attribute skips this comparison and leaves
					// the decision to Sig.validate; otherwise it must equal the hash slice
					// exactly.
					if ((((messageDigest != null) ? messageDigest.length : 0) > 0) && (!(SBUtils.compareContent(vars.Sig.getMessageDigest(), SBUtils.cloneArray(Hash, StartIndex, Count)))))
					{
						vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
						return result;
					}
				}
				else
				{
					// Legacy adbe.pkcs7.sha1 signatures embed the digest as content: content of
					// 2048 bytes or more is rejected before being read, and shorter content must
					// equal the hash slice byte for byte.
					if (((TElCMSMessage)(vars.self.FCMS)).getContent().getSize() >= 2048)
					{
						vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
						return result;
					}
					byte[][] CMSContentRef = new byte[][] { CMSContent };
					SBUtils.setLength(CMSContentRef, (int) ((TElCMSMessage)(vars.self.FCMS)).getContent().getSize());
					CMSContent = CMSContentRef[0];
					((TElCMSMessage)(vars.self.FCMS)).getContent().read(CMSContent, 0, (CMSContent != null) ? CMSContent.length : 0, 0);
					if (!(SBUtils.compareContent(CMSContent, SBUtils.cloneArray(Hash, StartIndex, Count))))
					{
						vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
						return result;
					}
				}
			}
			// Ordinal 0 is a valid signature; 1, 2 and 3 map to corrupted, signer not found and
			// failure, all returning false. Any other ordinal leaves casvUnknown.
			SigValidity = vars.Sig.validate();
			switch (SigValidity.fpcOrdinal())
			{
				case 0:
					if (!(vars.self.FDeepValidation))
					{
						result = true;
						vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvValid;
					}
					else
					{
						try
						{
							// Passing null validates only certificates found in FCMS (signer,
							// timestamp signers, countersigners); this also refills
							// FCollectedRevocationInfo as a side effect.
							vars.self.validateChainAndCollectRevocationInfo(null);
							result = true;
							vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvValid;
						}
						catch (Exception e)
						{
							// Exceptions flagged by SBUtils.defaultExceptionHandler propagate; any
							// other chain failure is recorded in FValidationDetails and
							// FValidationMessage and the method returns false.
							if (SBUtils.defaultExceptionHandler(e))
								throw e;
							vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvChainValidationFailed;
							String message = e.getMessage();
							vars.self.FValidationMessage = message;
						}
					}
					// Valid signatures return here; the other cases break out and return false at
					// the end.
					return result;
				case 1:
					vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
					break;
				case 2:
					vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignerNotFound;
					break;
				case 3:
					vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvFailure;
					break;
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { Imprint });
			SBUtils.releaseArray(new byte[][] { CMSContent });
		}
		return result;
	}

	

	/**
	 * Checks the signing-certificate attribute of signature 0 against the signer certificate found
	 * in the CMS. False when no such certificate exists or the attribute has no certificate IDs.
	 * If the first ID names an issuer, its serial must equal the certificate's and its directory
	 * name must match the issuer RDN; then the certificate's encoding, hashed with the ID's
	 * algorithm, must equal the stored hash. An ID without issuer is checked by hash alone.
	 */
	public static final boolean checkSigningCertificate(SBPAdESValidationVars parent)
	{
		boolean result = false;
		byte[] ActualHash = new byte[0];
		TElX509Certificate Cert = null;
	    TElCMSSignerIdentifier ID = null;
		TElHashFunction HF = null;
		int Idx = 0;
		try
		{
			result = false;
			Cert = parent.self.getSigningCertificate(parent.self.FCMS.getSignature(0), parent.self.FCMS.getCertificates());
			if (Cert != null && (parent.self.FCMS.getSignature(0).getSigningCertificate().getCertIDCount() > 0))
			{
				ID = parent.self.FCMS.getSignature(0).getSigningCertificate().getCertID(0);
				if (ID.getIssuer().getCount() > 0)
				{
					if (!(SBUtils.compareContent(Cert.getSerialNumber(), ID.getSerialNumber())))
					{
						return result;
					}
					// Only the first directory-name entry among the issuer general names is
					// compared; Idx -1 means none exists and fails the check.
					Idx = ID.getIssuer().findNameByType(TSBGeneralName.gnDirectoryName, 0);
					if ((Idx < 0) || (!(SBRDN.compareRDN(ID.getIssuer().getName(Idx).getDirectoryName(), Cert.getIssuerRDN()))))
					{
						return result;
					}
				}
				// The hash algorithm comes from the attribute itself, so the check works whatever
				// digest the signature uses.
				HF = new TElHashFunction(ID.getHash().getHashAlgorithm(), null);
				try
				{
					HF.update(Cert.getCertificateBinary(), 0, Cert.getCertificateSize());
					ActualHash = HF.finish();
				}
				finally
				{
					Object[] TempObjectArray_HF = new Object[1];
					TempObjectArray_HF[0] = HF;
					SBUtils.freeAndNil(TempObjectArray_HF);
					HF = (TElHashFunction)TempObjectArray_HF[0];
				}
				result = SBUtils.compareContent(ID.getHash().getHashValue(), ActualHash);
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { ActualHash });
		}
		return result;
	}

	
	/**
	 * Rebuilds the handler's certificate ID list with one issuer entry per CMS signature and
	 * appends a parsed TElClientTSPInfo for every timestamp on each signature. An entry whose copy
	 * or parse throws is freed and skipped, unless SBUtils.defaultExceptionHandler asks for the
	 * exception to be rethrown.
	 */
	public static final void extractSigningCertsInfoAndTimestamps(SBPAdESValidationVars parent)
	{
		TElPKCS7Issuer CertID = null;
		TElClientTSPInfo Info = null;
		int I = 0;
		int K = 0;
		parent.self.clearCertIDs();
		{
			I = 0;
			int stop = parent.self.FCMS.getSignatureCount() - 1;
			if (I <= stop)
				do
				{
					CertID = new TElPKCS7Issuer();
					try
					{
						CertID.assign(parent.self.FCMS.getSignature(I).getSigner());
						parent.self.FCertIDs.add(CertID);
					}
					catch (Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
						Object[] TempObjectArray_CertID = new Object[1];
						TempObjectArray_CertID[0] = CertID;
						SBUtils.freeAndNil(TempObjectArray_CertID);
						CertID = (TElPKCS7Issuer)TempObjectArray_CertID[0];
					}
					{
						K = 0;
						int stop1 = parent.self.FCMS.getSignature(I).getTimestampCount() - 1;
						if (K <= stop1)
							do
							{
								Info = new TElClientTSPInfo();
								try
								{
									Info.parseCMS(parent.self.FCMS.getSignature(I).getTimestamp(K).getCMS(), false);
									parent.self.FTimestamps.add(Info);
								}
								catch (Exception _E2)
								{
									if (SBUtils.defaultExceptionHandler(_E2))
										throw _E2;
									Object[] TempObjectArray_Info = new Object[1];
									TempObjectArray_Info[0] = Info;
									SBUtils.freeAndNil(TempObjectArray_Info);
									Info = (TElClientTSPInfo)TempObjectArray_Info[0];
								}
							}
							while (!(K++ == stop1));
					}
				}
				while (!(I++ == stop));
		}
	}

	
	/**
	 * Loads revocation data from the first adbe revocation-info-archival attribute that has a
	 * value, searching signed attributes first and returning at the first hit; unsigned attributes
	 * are examined only when no signed one matched, and only their first match is decoded.
	 */
	public static final void extractRevocationInfoFromBasicSignature(SBPAdESValidationVars parent)
	{
		byte[] Cnt = new byte[0];
		int I = 0;
		try
		{
			{
				I = 0;
				int stop = parent.Sig.getCustomSignedAttributes().getCount() - 1;
				if (I <= stop)
					do
					{
						if (SBUtils.compareContent(parent.Sig.getCustomSignedAttributes().getAttribute(I), TByteArrayConst.assign(SBPDFSecurity.SB_OID_ADBE_REVOCATION_INFO_ARCHIVAL)) && (parent.Sig.getCustomSignedAttributes().getValue(I).getCount() > 0))
						{
							Cnt = parent.Sig.getCustomSignedAttributes().getValue(I).getItem(0);
							parent.self.decodeRevocationInfo(Cnt);
							return;
						}
					}
					while (!(I++ == stop));
			}
			{
				I = 0;
				int stop1 = parent.Sig.getCustomUnsignedAttributes().getCount() - 1;
				if (I <= stop1)
					do
					{
						if (SBUtils.compareContent(parent.Sig.getCustomUnsignedAttributes()
								.getAttribute(I), TByteArrayConst.assign(SBPDFSecurity.SB_OID_ADBE_REVOCATION_INFO_ARCHIVAL)) && (parent.Sig.getCustomUnsignedAttributes().getValue(I).getCount() > 0))
						{
							Cnt = parent.Sig.getCustomUnsignedAttributes().getValue(I).getItem(0);
							parent.self.decodeRevocationInfo(Cnt);
							break;
						}
					}
					while (!(I++ == stop1));
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { Cnt });
		}
	}


	/**
	 * Copies revocation data from the CMS into FRevocationInfo: every certificate in the message,
	 * the CRLs from the message store followed by those in signature 0's revocation values, and
	 * each OCSP response re-encoded by a two-pass save (size query, resize, save, trim).
	 */
	public static final void extractRevocationInfoFromAdvancedSignature(SBPAdESValidationVars parent)
	{
		TSBInteger RespSize = new TSBInteger();
		byte[] RespBuf = new byte[0];
		int I = 0;
		int Idx = 0;
		try
		{
			parent.self.FCMS.extractAllCertificates(parent.self.FRevocationInfo.getCertificates());
			{
				I = 0;
				int stop = ((TElCustomCRLStorage)(parent.self.FCMS.getCRLs())).getCount() - 1;
				if (I <= stop)
					do
					{
						Idx = parent.self.FRevocationInfo.addCRL();
						parent.self.FRevocationInfo.getCRL(Idx).assign(((TElCustomCRLStorage)(parent.self.FCMS.getCRLs())).getCRL(I));
					}
					while (!(I++ == stop));
			}
			{
				I = 0;
				int stop1 = parent.self.FCMS.getSignature(0).getRevocationValues().getCRLCount() - 1;
				if (I <= stop1)
					do
					{
						Idx = parent.self.FRevocationInfo.addCRL();
						parent.self.FRevocationInfo.getCRL(Idx).assign(parent.self.FCMS.getSignature(0).getRevocationValues().getCRL(I));
					}
					while (!(I++ == stop1));
			}
			{
				I = 0;
				int stop2 = parent.self.FCMS.getSignature(0).getRevocationValues().getOCSPResponseCount() - 1;
				if (I <= stop2)
					do
					{
						TSBInteger.assign(0).fpcDeepCopy(RespSize);
						// first call only reports the required buffer size
						parent.self.getCMS().getSignature(0).getRevocationValues().getOCSPResponse(I).save(RespBuf, 0, RespSize);
						byte[][] RespBufRef = new byte[][] { RespBuf };
						SBUtils.setLength(RespBufRef, TSBInteger.assign(RespSize));
						RespBuf = RespBufRef[0];
						parent.self.getCMS().getSignature(0).getRevocationValues().getOCSPResponse(I).save(RespBuf, 0, RespSize);
						RespBufRef = new byte[][] { RespBuf };
						SBUtils.setLength(RespBufRef, TSBInteger.assign(RespSize));
						RespBuf = RespBufRef[0];
						Idx = parent.self.FRevocationInfo.addOCSPResponse();
						parent.self.FRevocationInfo.setOCSPResponse(Idx, RespBuf);
					}
					while (!(I++ == stop2));
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { RespBuf });
		}
	}
	
	
	/**
	 * Refreshes document-level revocation data for an existing signature: loads the CMS if needed,
	 * rereads the DSS, recollects chain data when auto collection is on, selects what neither CMS
	 * nor DSS holds with pickMissingRevocationInfo and writes it through
	 * appendRevocationInfoToDSS, with FCollectedRevocationInfo deciding which items enter the VRI
	 * arrays. DocumentChanged becomes true only when something was written; the returned array is
	 * always empty and SignatureValueChanged stays false.
	 */
	protected byte[] updateSignature(TSBBoolean SignatureValueChanged, TSBBoolean DocumentChanged)
	{
		byte[] result = new byte[0];
		TElPDFPublicKeyRevocationInfo RevInfo = null;
		// FPDFFile is taken from the document before any DSS object is created, because
		// appendRevocationInfoToDSS builds its dictionaries, arrays and streams against it.
		FPDFFile = ((TElPDFSecurityHandler) this).FDocument.getPDFFile();
		TSBBoolean.assign(false).fpcDeepCopy(SignatureValueChanged);
		TSBBoolean.assign(false).fpcDeepCopy(DocumentChanged);
		if (!(FCMSLoaded))
		{
			loadCMS(null, 0, 0);
		}
		extractRevocationInfoFromDSS(FDSSRevocationInfo);
		if (FAutoCollectRevocationInfo)
		{
			validateChainAndCollectRevocationInfo(null);
		}
		RevInfo = new TElPDFPublicKeyRevocationInfo();
		try
		{
			pickMissingRevocationInfo(RevInfo);
			if (appendRevocationInfoToDSS(RevInfo, FCollectedRevocationInfo))
			{
				TSBBoolean.assign(true).fpcDeepCopy(DocumentChanged);
			}
		}
		finally
		{
			Object[] TempObjectArray_RevInfo = new Object[1];
			TempObjectArray_RevInfo[0] = RevInfo;
			SBUtils.freeAndNil(TempObjectArray_RevInfo);
			RevInfo = (TElPDFPublicKeyRevocationInfo)TempObjectArray_RevInfo[0];
		}
		return result;
	}
	
	
    /**
     * Maps the subfilter read by the base class to FPAdESSignatureType: adbe.pkcs7.detached and
     * adbe.pkcs7.sha1 both become basic, the latter with FLegacyNonDetachedSig;
     * ETSI.CAdES.detached becomes enhanced; ETSI.RFC3161 becomes a document timestamp and is
     * parsed by loadTimestamp first. Any other subfilter throws 721197. The DSS is then read and
     * the CMS loaded without document data, so FCMS, FCertificates and FHashAlgorithm are ready
     * before validation.
     */
    @Override
	protected void loadCustomSignatureProps(TElPDFDictionary Dict, short SignatureType)
	{
		super.loadCustomSignatureProps(Dict, SignatureType);
		if (SBUtils.compareStr(super.FSubfilter, "adbe.pkcs7.detached") == 0)
		{
			FPAdESSignatureType = TSBPAdESSignatureType.pastBasic;
			FLegacyNonDetachedSig = false;
		}
		else
		{
			if (SBUtils.compareStr(super.FSubfilter, "adbe.pkcs7.sha1") == 0)
			{
				FPAdESSignatureType = TSBPAdESSignatureType.pastBasic;
				FLegacyNonDetachedSig = true;
			}
			else
			{
				if (SBUtils.compareStr(super.FSubfilter, "ETSI.CAdES.detached") == 0)
				{
					FPAdESSignatureType = TSBPAdESSignatureType.pastEnhanced;
				}
				else
				{
					if (SBUtils.compareStr(super.FSubfilter, "ETSI.RFC3161") == 0)
					{
						FPAdESSignatureType = TSBPAdESSignatureType.pastDocumentTimestamp;
						// loadTimestamp runs before loadCMS, so FDocTimestamp is filled and
						// FHashAlgorithm comes from the timestamp; loadCMS keeps that value for
						// ordinal 2.
						loadTimestamp();
					}
					else
					{
						throw new EElPDFAdvancedPublicKeySecurityHandlerError(721197, "Unsupported security handler subfilter (%s)", super.FSubfilter);
					}
				}
			}
		}
		extractRevocationInfoFromDSS(FDSSRevocationInfo);
		loadCMS(null, 0, 0);
	}
  
  /**
   * Only basic and enhanced signatures (ordinals 0 and 1) report header, signer and algorithm text
   * through the base implementation; document timestamps and any other type clear all three
   * outputs and return false.
   */
  @Override
  protected boolean getSignatureInfo(String[] Header, String[] SignerInfo, String[] AlgoInfo) {
    boolean result;
    if (getPAdESSignatureType().fpcOrdinal() == 0 || getPAdESSignatureType().fpcOrdinal() == 1) {
      boolean signatureInfo;
      String[] headerRef = new String[1];
      headerRef[0] = Header[0];
      String[] signerInfoRef = new String[1];
      signerInfoRef[0] = SignerInfo[0];
      String[] algoInfoRef = new String[1];
      algoInfoRef[0] = AlgoInfo[0];
      signatureInfo = super.getSignatureInfo(headerRef, signerInfoRef, algoInfoRef);
      Header[0] = headerRef[0];
      SignerInfo[0] = signerInfoRef[0];
      AlgoInfo[0] = algoInfoRef[0];
      result = signatureInfo;
    } else {
      Header[0] = "";
      SignerInfo[0] = "";
      AlgoInfo[0] = "";
      return false;
    } 
    return result;
  }
  
  /**
   * Parses FSignature into FCMS. A single ASN.1 element is parsed to measure the encoded length,
   * and only those SigSize bytes are copied into FCMSStream, so bytes after the element are
   * ignored. The CMS is opened with the hash slice as detached data unless Count ≤ 0, the type is
   * a document timestamp, or it is a legacy basic signature; at least one signature is required,
   * otherwise 721410.
   */
  protected final void loadCMS(byte[] Hash, int StartIndex, int Count) {
    TSBPAdESLoadCMSVars nestedVars = new TSBPAdESLoadCMSVars();
    byte[] SigBuffer = new byte[0];
    TElASN1ConstrainedTag Tag = null;
    int SigSize = 0;
    try {
      Tag = TElASN1ConstrainedTag.createInstance();
      try {
        SigSize = Tag.loadFromBufferSingle(super.FSignature);
        // -1 from loadFromBufferSingle means no complete ASN.1 element could be read, reported as
        // 721415.
        if (SigSize == -1) {
          throw new EElPDFPublicKeySecurityHandlerError(721415, "Invalid CMS data");
        } 
        byte[][] bufferRef = new byte[1][];
        bufferRef[0] = SigBuffer;
        try {
          SBUtils.setLength(bufferRef, SigSize);
        } finally {
          SigBuffer = bufferRef[0];
        } 
        SBUtils.sbMove(super.FSignature, 0, SigBuffer, 0, SigSize);
      } finally {
        Object[] tagRef = new Object[1];
        tagRef[0] = Tag;
        SBUtils.freeAndNil(tagRef);
        Tag = (TElASN1ConstrainedTag)tagRef[0];
      } 
      writeContentToStream(nestedVars, SigBuffer, 0, SigSize, this.FCMSStream);
      if (Count <= 0 || this.FPAdESSignatureType.fpcOrdinal() == 2 || (this.FPAdESSignatureType.fpcOrdinal() == 0 && this.FLegacyNonDetachedSig)) {
        ((TElCMSMessage)this.FCMS).open(this.FCMSStream, null, 0L, 0L);
      } else {
        writeContentToStream(nestedVars, Hash, StartIndex, Count, this.FCMSDataStream);
        ((TElCMSMessage)this.FCMS).open(this.FCMSStream, this.FCMSDataStream, 0L, 0L);
        ((TElCMSMessage)this.FCMS).getContent().setContentIsHash(true);
      } 
      if (this.FCMS.getSignatureCount() < 1) {
        throw new EElPDFAdvancedPublicKeySecurityHandlerError(721410, "Signature not found");
      } 
      // For a document timestamp FHashAlgorithm keeps the value loadTimestamp set; for signatures
      // it follows signature 0's digest algorithm.
      if (this.FPAdESSignatureType.fpcOrdinal() != 2)
        super.FHashAlgorithm = this.FCMS.getSignature(0).getDigestAlgorithm(); 
      this.FCMSLoaded = true;
      this.FCMS.extractAllCertificates(super.FCertificates);
    } finally {
      byte[][] bufferRef = new byte[1][];
      bufferRef[0] = SigBuffer;
      SBUtils.releaseArray(bufferRef);
      SigBuffer = bufferRef[0];
    } 
  }
  
  // Replaces the stream's content with the given bytes and rewinds it.
  public static final void writeContentToStream(TSBPAdESLoadCMSVars parentVars, byte[] Buffer,
      int StartIndex, int Size, TElMemoryStream Stream) {
    // The stream is reused across loads, so it is truncated before writing; otherwise a shorter
    // second buffer would leave bytes of an earlier one after its end.
    Stream.setLength(0L);
    Stream.write(Buffer, StartIndex, Size);
    Stream.setPosition(0L);
  }
  
  /**
   * Parses FSignature as a timestamp token into FDocTimestamp, copying only the length of the
   * first ASN.1 element as loadCMS does. A non-zero parse result throws 721414 carrying that code;
   * on success FHashAlgorithm takes the timestamp's hash algorithm.
   */
  protected final void loadTimestamp() {
    byte[] Buf = new byte[0];
    TElASN1ConstrainedTag Tag = null;
    int SigSize = 0;
    int R = 0;
    try {
      Tag = TElASN1ConstrainedTag.createInstance();
      try {
        SigSize = Tag.loadFromBufferSingle(super.FSignature);
        if (SigSize == -1) {
          throw new EElPDFAdvancedPublicKeySecurityHandlerError(721199, "Invalid PKCS#7 data");
        } 
      } finally {
        Object[] tagRef = new Object[1];
        tagRef[0] = Tag;
        SBUtils.freeAndNil(tagRef);
        Tag = (TElASN1ConstrainedTag)tagRef[0];
      } 
      byte[][] bufferRef = new byte[1][];
      bufferRef[0] = Buf;
      try {
        SBUtils.setLength(bufferRef, SigSize);
      } finally {
        Buf = bufferRef[0];
      } 
      SBUtils.sbMove(super.FSignature, 0, Buf, 0, SigSize);
      R = this.FDocTimestamp.parseCMS(Buf);
      if (R != 0) {
        throw new EElPDFAdvancedPublicKeySecurityHandlerError(721414, R, "Invalid TSP data");
      } 
      super.FHashAlgorithm = this.FDocTimestamp.getHashAlgorithm();
    } finally {
      byte[][] bufferRef = new byte[1][];
      bufferRef[0] = Buf;
      SBUtils.releaseArray(bufferRef);
      Buf = bufferRef[0];
    } 
  }
  
  /**
   * Refills RevInfo from the catalog's /DSS dictionary, leaving it empty when there is none. From
   * the Certs, OCSPs and CRLs arrays only entries that reference streams are read, each through
   * its decompressed content. Certificates and CRLs that fail to load are skipped unless
   * SBUtils.defaultExceptionHandler rethrows; OCSP bytes are stored without parsing.
   */
  protected final void extractRevocationInfoFromDSS(TElPDFPublicKeyRevocationInfo RevInfo) {
    byte[] V = new byte[0];
    TElPDFDictionary Cat = null;
    TElPDFDictionary DSSDict = null;
    TElPDFArray Arr = null;
    TElX509Certificate Cert = null;
    TElCertificateRevocationList Crl = null;
    int I = 0;
    int Idx = 0;
    byte[][] valueRef = new byte[1][];
    valueRef[0] = V;
    try {
      SBUtils.setLength(valueRef, 0);
    } finally {
      V = valueRef[0];
    } 
    try {
      RevInfo.clear();
      Cat = ((TElPDFSecurityHandler)this).getDocumentCatalog();
      DSSDict = SBPDFCore.getDictionaryObjectFromDictionary(Cat, "DSS", false);
      if (DSSDict != null) {
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "Certs", false);
        if (Arr != null) {
          int last = (int) (Arr.getCount() - 1L);
          I = 0;
          // The guard and pre-decrement make the do-while visit indexes 0 through last; an empty
          // array with last -1 is skipped.
          if (last >= I) {
            I--;
            do {
              I++;
              // Entries that are not references, references with no target and references to
              // non-stream objects are skipped.
              if (Arr.getItems(I) instanceof TElPDFRef && ((TElPDFRef)Arr.getItems(I)).getObj() != null && ((TElPDFRef)Arr.getItems(I)).getObj().getObj() instanceof TElPDFStream) {
                V = ((TElPDFStream)((TElPDFRef)Arr.getItems(I)).getObj().getObj()).getDecompressedStream();
                Cert = new TElX509Certificate(null);
                try {
                  try {
                    Cert.loadFromBuffer(V, 0, (V == null) ? 0 : V.length);
                    RevInfo.getCertificates().add(Cert, true);
                  } catch (Exception e) {
                    if (SBUtils.defaultExceptionHandler(e)) throw e; 
                  } 
                } finally {
                  Object[] certRef = new Object[1];
                  certRef[0] = Cert;
                  SBUtils.freeAndNil(certRef);
                  Cert = (TElX509Certificate)certRef[0];
                } 
              } 
            } while (last > I);
          } 
        } 
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "OCSPs", false);
        if (Arr != null) {
          int last = (int) (Arr.getCount() - 1L);
          I = 0;
          if (last >= I) {
            I--;
            do {
              I++;
              if (Arr.getItems(I) instanceof TElPDFRef && ((TElPDFRef)Arr.getItems(I)).getObj() != null && ((TElPDFRef)Arr.getItems(I)).getObj().getObj() instanceof TElPDFStream) {
                V = ((TElPDFStream)((TElPDFRef)Arr.getItems(I)).getObj().getObj()).getDecompressedStream();
                Idx = RevInfo.addOCSPResponse();
                RevInfo.setOCSPResponse(Idx, V);
              } 
            } while (last > I);
          } 
        } 
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "CRLs", false);
        if (Arr != null) {
          int last = (int) (Arr.getCount() - 1L);
          I = 0;
          if (last >= I) {
            I--;
            do {
              I++;
              if (Arr.getItems(I) instanceof TElPDFRef && ((TElPDFRef)Arr.getItems(I)).getObj() != null && ((TElPDFRef)Arr.getItems(I)).getObj().getObj() instanceof TElPDFStream) {
                V = ((TElPDFStream)((TElPDFRef)Arr.getItems(I)).getObj().getObj()).getDecompressedStream();
                Crl = new TElCertificateRevocationList(null);
                try {
                  try {
                    Crl.loadFromBuffer(V);
                    Idx = RevInfo.addCRL();
                    RevInfo.getCRL(Idx).assign(Crl);
                  } catch (Exception e) {
                    if (SBUtils.defaultExceptionHandler(e)) throw e; 
                  } 
                } finally {
                  Object[] crlRef = new Object[1];
                  crlRef[0] = Crl;
                  SBUtils.freeAndNil(crlRef);
                  Crl = (TElCertificateRevocationList)crlRef[0];
                } 
              } 
            } while (last > I);
          } 
        } 
      } 
    } finally {
      byte[][] releaseRef = new byte[1][];
      releaseRef[0] = V;
      SBUtils.releaseArray(releaseRef);
      V = releaseRef[0];
    } 
  }
  // Adds revocation material (certificates, CRLs and OCSP responses) to the document's DSS
  // dictionary and its per-signature VRI entries.
  protected final boolean appendRevocationInfoToDSS(TElPDFPublicKeyRevocationInfo RevInfo, TElPDFPublicKeyRevocationInfo UsedRevInfo) {
    // Returns false without touching the document when RevInfo is empty, true after writing. Each
    // item of RevInfo becomes a new, optionally compressed stream object referenced from the DSS
    // Certs, OCSPs or CRLs array; with poCreateVRIDictionaries, an item that also appears in
    // UsedRevInfo gets the same reference in this signature's VRI entry. Example: two certificates
    // in RevInfo, only the second in UsedRevInfo, give two refs under /Certs and one under the VRI
    // Cert array.
    TSBPAdESAppendRevocationInfoToDSSVars nestedVars = new TSBPAdESAppendRevocationInfoToDSSVars();
    TSBInteger FullOCSPRespSize = new TSBInteger();
    byte[] buffer = new byte[0];
    String VRIKey = "";
    byte[] FullOCSPResp = new byte[0];
    boolean result = false;
    TElPDFDictionary Cat = null;
    TElPDFDictionary DSSDict = null;
    TElPDFDictionary VRIDict = null;
    TElPDFDictionary SigVRIDict = null;
    TElPDFArray CertArr = null;
    TElPDFArray CrlArr = null;
    TElPDFArray OcspArr = null;
    int ObjNum = 0;
    int GenNum = 0;
    TElPDFArray Arr = null;
    TElPDFStream Strm = null;
    int revIdx = 0;
    int usedIdx = 0;
    int certSize = 0;
    int crlSize = 0;
    boolean DSSCreated = false;
    boolean DSSChanged = false;
    boolean ObjCreated = false;
    boolean ObjChanged = false;
    boolean VRICreated = false;
    boolean VRICertObjCreated = false;
    boolean VRICrlObjCreated = false;
    boolean VRIOcspObjCreated = false;
    boolean VRIObjChanged = false;
    boolean AddVRI = false;
    int usedCertIdx = 0;
    TElOCSPResponse OCSPResp = null;
    nestedVars.self = this;
    CrlArr = null;
    OcspArr = null;
    CertArr = null;
    if ((SBPAdES.poCreateVRIDictionaries & nestedVars.self.FPAdESOptions) != SBPAdES.poCreateVRIDictionaries) {
      AddVRI = false;
    }
    else {
      AddVRI = true;
    }
    try {
      ObjNum = 0;
      GenNum = 0;
      result = false;
      if (RevInfo.getCertificates().getCount() <= 0 && RevInfo.getCRLCount() <= 0 && RevInfo.getOCSPResponseCount() <= 0) {
        return result;
      }
      Cat = nestedVars.self.getDocumentCatalog();
      DSSCreated = false;
      DSSDict = SBPDFCore.getDictionaryObjectFromDictionary(Cat, "DSS", false);
      // A missing DSS becomes a new indirect object referenced from the catalog, and the catalog's
      // indirect wrapper is queued for the xref once so the incremental update carries the changed
      // catalog.
      if (DSSDict == null) {
        DSSDict = new TElPDFDictionary(nestedVars.self.FPDFFile);
        DSSDict.setRender(true);
        DSSCreated = true;
        int[] objNumRef = {ObjNum};
        int[] genNumRef = {GenNum};
        nestedVars.self.createIndirectObject(DSSDict, objNumRef, genNumRef);
        ObjNum = objNumRef[0];
        GenNum = genNumRef[0];
        Cat.add(SBUtils.bytesOfString("DSS"), nestedVars.self.createReference(ObjNum, GenNum));
        if ((Cat.getParent()) instanceof TElPDFIndirect) {
          ((TElPDFIndirect)(Cat.getParent())).xrefAddOnce();
        }
      }
      VRICreated = false;
      VRICertObjCreated = false;
      VRICrlObjCreated = false;
      VRIOcspObjCreated = false;
      if (!AddVRI) {
        VRIDict = null;
        SigVRIDict = null;
      }
      else {
        // A new VRI dictionary becomes its own indirect object and queues the DSS's wrapper;
        // adding a signature entry to an existing VRI queues the VRI's wrapper below instead.
        VRIDict = SBPDFCore.getDictionaryObjectFromDictionary(DSSDict, "VRI", false);
        if (VRIDict == null) {
          VRIDict = new TElPDFDictionary(nestedVars.self.FPDFFile);
          VRIDict.setRender(true);
          VRICreated = true;
          int[] objNumRef = {ObjNum};
          int[] genNumRef = {GenNum};
          nestedVars.self.createIndirectObject(VRIDict, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];
          DSSDict.add(SBUtils.bytesOfString("VRI"), nestedVars.self.createReference(ObjNum, GenNum));
          if ((DSSDict.getParent()) instanceof TElPDFIndirect) {
            ((TElPDFIndirect)(DSSDict.getParent())).xrefAddOnce();
          }
        }
        // Each signature gets its own VRI entry keyed by getSignatureVRIKey, the upper-cased
        // string form of a digest of FSignature.
        VRIKey = getSignatureVRIKey(nestedVars);
        SigVRIDict = SBPDFCore.getDictionaryObjectFromDictionary(VRIDict, VRIKey, false);
        if (SigVRIDict == null) {
          SigVRIDict = new TElPDFDictionary(nestedVars.self.FPDFFile);
          SigVRIDict.setRender(true);
          VRIDict.add(SBUtils.bytesOfString(VRIKey), SigVRIDict);
          if ((VRIDict.getParent()) instanceof TElPDFIndirect && !VRICreated) {
            ((TElPDFIndirect)(VRIDict.getParent())).xrefAddOnce();
          }
        }
        // A VRI array exists only for a kind of item the signature uses: with no used certificates
        // an existing Cert entry is removed, otherwise the array is found or created and, when
        // new, SigVRIDict's parent is queued if it is an indirect object.
        if (UsedRevInfo.getCertificates().getCount() <= 0) {
          SigVRIDict.removeItemByName("Cert");
          CertArr = null;
        }
        else {
          CertArr = SBPDFCore.getArrayObjectFromDictionary(SigVRIDict, "Cert", false);
          if (CertArr == null) {
            CertArr = new TElPDFArray(nestedVars.self.FPDFFile);
            CertArr.setRender(true);
            SigVRIDict.add(SBUtils.bytesOfString("Cert"), CertArr);
            if ((SigVRIDict.getParent()) instanceof TElPDFIndirect) {
              ((TElPDFIndirect)(SigVRIDict.getParent())).xrefAddOnce();
            }
            VRICertObjCreated = true;
          }
        }
        if (UsedRevInfo.getCRLCount() <= 0) {
          SigVRIDict.removeItemByName("CRL");
          CrlArr = null;
        }
        else {
          CrlArr = SBPDFCore.getArrayObjectFromDictionary(SigVRIDict, "CRL", false);
          if (CrlArr == null) {
            CrlArr = new TElPDFArray(nestedVars.self.FPDFFile);
            CrlArr.setRender(true);
            SigVRIDict.add(SBUtils.bytesOfString("CRL"), CrlArr);
            if ((SigVRIDict.getParent()) instanceof TElPDFIndirect) {
              ((TElPDFIndirect)(SigVRIDict.getParent())).xrefAddOnce();
            }
            VRICrlObjCreated = true;
          }
        }
        if (UsedRevInfo.getOCSPResponseCount() <= 0) {
          SigVRIDict.removeItemByName("OCSP");
          OcspArr = null;
        }
        else {
          OcspArr = SBPDFCore.getArrayObjectFromDictionary(SigVRIDict, "OCSP", false);
          if (OcspArr == null) {
            OcspArr = new TElPDFArray(nestedVars.self.FPDFFile);
            OcspArr.setRender(true);
            SigVRIDict.add(SBUtils.bytesOfString("OCSP"), OcspArr);
            if ((SigVRIDict.getParent()) instanceof TElPDFIndirect) {
              ((TElPDFIndirect)(SigVRIDict.getParent())).xrefAddOnce();
            }
            VRIOcspObjCreated = true;
          }
        }
      }
      DSSChanged = false;
      if (RevInfo.getCertificates().getCount() > 0) {
        ObjCreated = false;
        ObjChanged = false;
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "Certs", false);
        if (Arr == null) {
          Arr = new TElPDFArray(nestedVars.self.FPDFFile);
          Arr.setRender(true);
          DSSDict.add(SBUtils.bytesOfString("Certs"), Arr);
          DSSChanged = true;
          ObjCreated = true;
        }
        VRIObjChanged = false;
        // Each certificate in RevInfo gets a new stream even if the DSS already has an identical
        // one; pickMissingRevocationInfo is what normally keeps such duplicates out of RevInfo.
        for (revIdx = 0; revIdx <= RevInfo.getCertificates().getCount() - 1; revIdx++) {
          Strm = SBPDFCore.createStream(nestedVars.self.FPDFFile);
          Strm.getDict().setRender(true);
          certSize = 0;
          // The first save reports the needed size, the second one fills the sized buffer.
          byte[][] bufferRef = {buffer};
          int[] sizeRef = {certSize};
          RevInfo.getCertificates().getCertificate(revIdx).saveToBuffer(bufferRef, sizeRef);
          buffer = bufferRef[0];
          certSize = sizeRef[0];
          bufferRef = new byte[][] {buffer};
          SBUtils.setLength(bufferRef, certSize);
          buffer = bufferRef[0];
          bufferRef = new byte[][] {buffer};
          sizeRef = new int[] {certSize};
          RevInfo.getCertificates().getCertificate(revIdx).saveToBuffer(bufferRef, sizeRef);
          buffer = bufferRef[0];
          certSize = sizeRef[0];
          bufferRef = new byte[][] {buffer};
          SBUtils.setLength(bufferRef, certSize);
          buffer = bufferRef[0];
          Strm.setStream(buffer);
          // poCompressDSS compresses the stream before it becomes indirect; it is on by default.
          if ((SBPAdES.poCompressDSS & nestedVars.self.FPAdESOptions) == SBPAdES.poCompressDSS) {
            SBPDFCore.compressStream(Strm, true);
          }
          // ObjNum and GenNum are overwritten for each new object and used right away for both the
          // DSS reference and the VRI reference, so both point to the same stream.
          int[] objNumRef = {ObjNum};
          int[] genNumRef = {GenNum};
          nestedVars.self.createIndirectObject(Strm, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];
          Arr.add(nestedVars.self.createReference(ObjNum, GenNum));
          ObjChanged = true;
          if (AddVRI) {
            // Certificates are matched against UsedRevInfo by indexOf on its certificate storage.
            usedCertIdx = UsedRevInfo.getCertificates().indexOf(RevInfo.getCertificates().getCertificate(revIdx));
            if (usedCertIdx >= 0) {
              CertArr.add(nestedVars.self.createReference(ObjNum, GenNum));
              VRIObjChanged = true;
            }
          }
        }
        // An array that already existed belongs to an already written object, so
        // updateUpperIndirect queues its nearest enclosing indirect object; a newly created array
        // is covered by DSSChanged instead.
        if (!ObjCreated && ObjChanged) {
          updateUpperIndirect(nestedVars, Arr);
        }
        if (AddVRI && !VRICertObjCreated && VRIObjChanged) {
          updateUpperIndirect(nestedVars, CertArr);
        }
      }
      if (RevInfo.getOCSPResponseCount() > 0) {
        ObjCreated = false;
        ObjChanged = false;
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "OCSPs", false);
        if (Arr == null) {
          Arr = new TElPDFArray(nestedVars.self.FPDFFile);
          Arr.setRender(true);
          DSSDict.add(SBUtils.bytesOfString("OCSPs"), Arr);
          DSSChanged = true;
          ObjCreated = true;
        }
        VRIObjChanged = false;
        for (revIdx = 0; revIdx <= RevInfo.getOCSPResponseCount() - 1; revIdx++) {
          try {
            OCSPResp = new TElOCSPResponse();
            try {
              OCSPResp.load(RevInfo.getOCSPResponse(revIdx), 0, null!=RevInfo.getOCSPResponse(revIdx) ? RevInfo.getOCSPResponse(revIdx).length : 0);
              // The first save reports the needed size, the second one fills the sized buffer.
              TSBInteger.assign(0).fpcDeepCopy(FullOCSPRespSize);
              OCSPResp.save(FullOCSPResp, 0, FullOCSPRespSize);
              byte[][] respRef = {FullOCSPResp};
              SBUtils.setLength(respRef, TSBInteger.assign(FullOCSPRespSize));
              FullOCSPResp = respRef[0];
              OCSPResp.save(FullOCSPResp, 0, FullOCSPRespSize);
              respRef = new byte[][] {FullOCSPResp};
              SBUtils.setLength(respRef, TSBInteger.assign(FullOCSPRespSize));
              FullOCSPResp = respRef[0];
            }
            finally {
              Object[] respObjRef = {OCSPResp};
              SBUtils.freeAndNil(respObjRef);
              OCSPResp = (TElOCSPResponse)respObjRef[0];
            }
          }
          catch (Throwable e) {
            // Falls back to the response bytes as they were supplied.
            FullOCSPResp = SBUtils.cloneArray(RevInfo.getOCSPResponse(revIdx));
          }
          Strm = SBPDFCore.createStream(nestedVars.self.FPDFFile);
          Strm.getDict().setRender(true);
          Strm.setStream(FullOCSPResp);
          if ((SBPAdES.poCompressDSS & nestedVars.self.FPAdESOptions) == SBPAdES.poCompressDSS) {
            SBPDFCore.compressStream(Strm, true);
          }
          int[] objNumRef = {ObjNum};
          int[] genNumRef = {GenNum};
          nestedVars.self.createIndirectObject(Strm, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];
          Arr.add(nestedVars.self.createReference(ObjNum, GenNum));
          ObjChanged = true;
          if (AddVRI) {
            for (usedIdx = 0; usedIdx <= UsedRevInfo.getOCSPResponseCount() - 1; usedIdx++) {
              // VRI matching compares the raw OCSP bytes from the two holders, not the re-encoded
              // FullOCSPResp written to the stream, and stops at the first match.
              if (SBUtils.compareMem(UsedRevInfo.getOCSPResponse(usedIdx), RevInfo.getOCSPResponse(revIdx))) {
                OcspArr.add(nestedVars.self.createReference(ObjNum, GenNum));
                VRIObjChanged = true;
                break;
              }
            }
          }
        }
        if (!ObjCreated && ObjChanged) {
          updateUpperIndirect(nestedVars, Arr);
        }
        if (AddVRI && !VRIOcspObjCreated && VRIObjChanged) {
          updateUpperIndirect(nestedVars, OcspArr);
        }
      }
      if (RevInfo.getCRLCount() > 0) {
        ObjCreated = false;
        ObjChanged = false;
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "CRLs", false);
        if (Arr == null) {
          Arr = new TElPDFArray(nestedVars.self.FPDFFile);
          Arr.setRender(true);
          DSSDict.add(SBUtils.bytesOfString("CRLs"), Arr);
          DSSChanged = true;
          ObjCreated = true;
        }
        VRIObjChanged = false;
        for (revIdx = 0; revIdx <= RevInfo.getCRLCount() - 1; revIdx++) {
          Strm = SBPDFCore.createStream(nestedVars.self.FPDFFile);
          Strm.getDict().setRender(true);
          crlSize = 0;
          // The first save reports the needed size, the second one fills the sized buffer.
          int[] sizeRef = {crlSize};
          RevInfo.getCRL(revIdx).saveToBuffer(buffer, sizeRef);
          crlSize = sizeRef[0];
          byte[][] bufferRef = {buffer};
          SBUtils.setLength(bufferRef, crlSize);
          buffer = bufferRef[0];
          sizeRef = new int[] {crlSize};
          RevInfo.getCRL(revIdx).saveToBuffer(buffer, sizeRef);
          crlSize = sizeRef[0];
          bufferRef = new byte[][] {buffer};
          SBUtils.setLength(bufferRef, crlSize);
          buffer = bufferRef[0];
          Strm.setStream(buffer);
          if ((SBPAdES.poCompressDSS & nestedVars.self.FPAdESOptions) == SBPAdES.poCompressDSS) {
            SBPDFCore.compressStream(Strm, true);
          }
          int[] objNumRef = {ObjNum};
          int[] genNumRef = {GenNum};
          nestedVars.self.createIndirectObject(Strm, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];
          Arr.add(nestedVars.self.createReference(ObjNum, GenNum));
          ObjChanged = true;
          if (AddVRI) {
            for (usedIdx = 0; usedIdx <= UsedRevInfo.getCRLCount() - 1; usedIdx++) {
              // CRLs are matched with sameCRL(..., true) instead of a byte comparison; the first
              // match adds one VRI reference and ends the search.
              if (UsedRevInfo.getCRL(usedIdx).sameCRL(RevInfo.getCRL(revIdx), true)) {
                CrlArr.add(nestedVars.self.createReference(ObjNum, GenNum));
                VRIObjChanged = true;
                break;
              }
            }
          }
        }
        if (!ObjCreated && ObjChanged) {
          updateUpperIndirect(nestedVars, Arr);
        }
        if (AddVRI && !VRICrlObjCreated && VRIObjChanged) {
          updateUpperIndirect(nestedVars, CrlArr);
        }
      }
      // A pre-existing DSS that gained a new Certs, OCSPs or CRLs key is queued once; a new DSS
      // was already registered when it was created.
      if (!DSSCreated && DSSChanged && (DSSDict.getParent()) instanceof TElPDFIndirect) {
        ((TElPDFIndirect)(DSSDict.getParent())).xrefAddOnce();
      }
      result = true;
    }
    finally {
      byte[][] bufferRef = {buffer};
      SBUtils.releaseArray(bufferRef);
      buffer = bufferRef[0];
      String[] keyRef = {VRIKey};
      SBUtils.releaseString(keyRef);
      VRIKey = keyRef[0];
    }
    return result;
  }
  
  
  /**
   * Fills destRevInfo with what updateSignature should add to the DSS. Collected certificates are
   * taken when neither the CMS nor the DSS holds them; custom ones when the DSS lacks them and
   * they are not already picked. Collected OCSP responses and CRLs are taken when the DSS lacks
   * them; custom ones also avoid duplicates in destRevInfo. poIncludeAllRevInfoToDSS takes every
   * collected item regardless. Example: a collected CA certificate already in the CMS is skipped
   * unless that option is set.
   */
  protected final void pickMissingRevocationInfo(TElPDFPublicKeyRevocationInfo destRevInfo) {
	int index = 0;
	int idx = 0;
	int last = 0;
	boolean addAllToDSS = false;
	destRevInfo.clear();
	
	// poIncludeAllRevInfoToDSS bypasses the presence checks only for collected items; custom items
	// are always deduplicated.
	int pAdESOptions = getPAdESOptions();
	if ((SBPAdES.poIncludeAllRevInfoToDSS & pAdESOptions) != SBPAdES.poIncludeAllRevInfoToDSS)
		addAllToDSS = false;
	else
		addAllToDSS = true;
	
	
	//* first, synchronize certificates
	
	for (index = 0, last = ((TElCustomCertStorage) FCollectedRevocationInfo.getCertificates()).getCount() - 1; index <= last; index++)
		if (FCMS.getCertificates().indexOf(((TElCustomCertStorage) FCollectedRevocationInfo.getCertificates()).getCertificate(index)) < 0 && ((TElCustomCertStorage) FDSSRevocationInfo.getCertificates()).indexOf(((TElCustomCertStorage) FCollectedRevocationInfo.getCertificates()).getCertificate(index)) < 0 || addAllToDSS)
			destRevInfo.getCertificates().add(((TElCustomCertStorage) FCollectedRevocationInfo.getCertificates()).getCertificate(index), true);
	
	// Custom certificates are compared with the DSS and the picked list but not with the CMS, so
	// one embedded in the signature can still be copied to the DSS.
	for (index = 0, last = ((TElCustomCertStorage) FCustomRevocationInfo.getCertificates()).getCount() - 1; index <= last; index++)
		if (((TElCustomCertStorage) FDSSRevocationInfo.getCertificates()).indexOf(((TElCustomCertStorage) FCustomRevocationInfo.getCertificates()).getCertificate(index)) < 0 && ((TElCustomCertStorage) destRevInfo.getCertificates()).indexOf(((TElCustomCertStorage) FCustomRevocationInfo.getCertificates()).getCertificate(index)) < 0)
			destRevInfo.getCertificates().add(((TElCustomCertStorage) FCustomRevocationInfo.getCertificates()).getCertificate(index), true);
	
	//* now OCSP responses
	
	for (index = 0, last = FCollectedRevocationInfo.getOCSPResponseCount() - 1; index <= last; index++)
		if (!FDSSRevocationInfo.containsOCSPResponse(FCollectedRevocationInfo.getOCSPResponse(index)) || addAllToDSS) {
			idx = destRevInfo.addOCSPResponse();
			destRevInfo.setOCSPResponse(idx, FCollectedRevocationInfo.getOCSPResponse(index));
		}
	
	for (index = 0, last = FCustomRevocationInfo.getOCSPResponseCount() - 1; index <= last; index++)
		if (!FDSSRevocationInfo.containsOCSPResponse(FCustomRevocationInfo.getOCSPResponse(index)) && !destRevInfo.containsOCSPResponse(FCustomRevocationInfo.getOCSPResponse(index))) {
			idx = destRevInfo.addOCSPResponse();
			destRevInfo.setOCSPResponse(idx, FCustomRevocationInfo.getOCSPResponse(index));
		}
	
	//* now CRLs
	
	for (index = 0, last = FCollectedRevocationInfo.getCRLCount() - 1; index <= last; index++)
		if (!FDSSRevocationInfo.containsCRL(FCollectedRevocationInfo.getCRL(index)) || addAllToDSS) {
			idx = destRevInfo.addCRL();
			destRevInfo.getCRL(idx).assign(FCollectedRevocationInfo.getCRL(index));
		}
	
	for (index = 0, last = FCustomRevocationInfo.getCRLCount() - 1; index <= last; index++)
		if (!FDSSRevocationInfo.containsCRL(FCustomRevocationInfo.getCRL(index)) && !destRevInfo.containsCRL(FCustomRevocationInfo.getCRL(index))) {
			idx = destRevInfo.addCRL();
			destRevInfo.getCRL(idx).assign(FCustomRevocationInfo.getCRL(index));
		}
  }
  
  /**
   * Clears FCollectedRevocationInfo and refills it by validating, in order, the given certificate,
   * the signer certificate of signature 0, each timestamp's signer and each countersignature
   * signer, all through collectSingleRevocationInfo. A null SigningCert skips only the first step;
   * a CMS without signatures leaves the collection empty. Chain failures throw unless
   * FIgnoreChainValidationErrors is set.
   */
  protected final void validateChainAndCollectRevocationInfo(TElX509Certificate SigningCert) {
	TSBPAdESValidateChainAndCollectRevocationInfoVars nestedVars = new TSBPAdESValidateChainAndCollectRevocationInfoVars();
	{
 		nestedVars.owner = this;
 		TElX509Certificate Cert = null;
	
	nestedVars.owner.FCollectedRevocationInfo.clear();
	
	if (nestedVars.owner.FCMS.getSignatureCount() < 1)
		return;
	
	int index = 0;
	int last = 0;
	
	// first, validate chains for signing cert and TS
	
	if (SigningCert != null)
		collectSingleRevocationInfo(nestedVars, nestedVars.owner.FCMS, SigningCert);
	
	// The signer of signature 0 is validated even when SigningCert was given, so the same
	// certificate may be validated twice; deduplication in collectSingleRevocationInfo still keeps
	// each collected item once.
	Cert = nestedVars.owner.getSigningCertificate(nestedVars.owner.FCMS.getSignature(0), nestedVars.owner.FCMS.getCertificates());
	if (Cert != null)
		collectSingleRevocationInfo(nestedVars, nestedVars.owner.FCMS, Cert);
	
	// A timestamp's signer is looked up in that timestamp's own certificates, whereas
	// countersigners are looked up in the main message's certificates.
	for (index = 0, last = nestedVars.owner.FCMS.getSignature(0).getTimestampCount() - 1; index <= last; index++)
		if (nestedVars.owner.FCMS.getSignature(0).getTimestamp(index).getSignatureCount() > 0) {
			Cert = nestedVars.owner.getSigningCertificate(nestedVars.owner.FCMS.getSignature(0).getTimestamp(index).getSignature(0), nestedVars.owner.FCMS.getSignature(0).getTimestamp(index).getCertificates());
			if (Cert != null)
				collectSingleRevocationInfo(nestedVars, nestedVars.owner.FCMS, Cert);
		}
	
	for (index = 0, last = nestedVars.owner.FCMS.getSignature(0).getCountersignatureCount() - 1; index <= last; index++) {
		Cert = nestedVars.owner.getSigningCertificate(nestedVars.owner.FCMS.getSignature(0).getCountersignature(index), nestedVars.owner.FCMS.getCertificates());
		if (Cert != null)
			collectSingleRevocationInfo(nestedVars, nestedVars.owner.FCMS, Cert);
	}
	
	}
  }
  
  /**
   * Validates one certificate and merges what the validator used into FCollectedRevocationInfo
   * without duplicates. The validator checks CRLs and OCSP, follows FOfflineMode and is primed
   * with certificates, CRLs and OCSP responses from the CMS, FRevocationInfo, the DSS and the
   * handler's storage. The prepared event may substitute the validator, and the finished event
   * fires even on failure, with the last validity and reason.
   */
  public static final void collectSingleRevocationInfo(TSBPAdESValidateChainAndCollectRevocationInfoVars nestedVars, TElSignedCMSMessage CMS, TElX509Certificate Cert) {
	TSBBoolean releaseObj = new TSBBoolean();
	TSBInteger respSize = new TSBInteger();
	byte[] resp = new byte[0];
	TElX509CertificateValidator CertValidator = null;
	
	TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
	int Reason = 0;
	boolean Found = false;
	int index = 0;
	int k = 0;
	int idx = 0;
	int last = 0;
	int innerLast = 0;
	TElMemoryCertStorage KnownCerts = null;
	TElMemoryCRLStorage KnownCrls = null;
	TElOCSPResponse OcspResp = null;
	Date validationMoment = null;
	TElX509CertificateValidatorResult Params = null;
	
	try {
		// Validity starts as cvChainUnvalidated, so the finished event reports that value when
		// validation never produced a result.
		Validity = TSBCertificateValidity.cvChainUnvalidated;
		Reason = 0;	
		TSBBoolean.assign(true).fpcDeepCopy(releaseObj);
		CertValidator = new TElX509CertificateValidator(null);
		KnownCerts = new TElMemoryCertStorage();
		KnownCrls = new TElMemoryCRLStorage();
		try {
			CertValidator.setCheckCRL(true);
			CertValidator.setCheckOCSP(true);
			CertValidator.setOfflineMode(nestedVars.owner.FOfflineMode);
			// The known-material block runs only for a non-null CMS; every caller in this class
			// passes FCMS.
			if (CMS != null) {
				CMS.extractAllCertificates(KnownCerts);
				CertValidator.addKnownCertificates(KnownCerts);
				CertValidator.addKnownCRLs(CMS.getCRLs());
				for (index = 0, last = CMS.getSignature(0).getRevocationValues().getCRLCount() - 1; index <= last; index++)
					KnownCrls.add(CMS.getSignature(0).getRevocationValues().getCRL(index));
				for (index = 0, last = nestedVars.owner.FRevocationInfo.getCRLCount() - 1; index <= last; index++)
					KnownCrls.add(nestedVars.owner.FRevocationInfo.getCRL(index));
				for (index = 0, last = nestedVars.owner.FDSSRevocationInfo.getCRLCount() - 1; index <= last; index++)
					KnownCrls.add(nestedVars.owner.FDSSRevocationInfo.getCRL(index));
				CertValidator.addKnownCertificates(nestedVars.owner.FDSSRevocationInfo.getCertificates());
				CertValidator.addKnownCRLs(KnownCrls);
				for (index = 0, last = CMS.getSignature(0).getRevocationValues().getOCSPResponseCount() - 1; index <= last; index++)
					CertValidator.addKnownOCSPResponses(CMS.getSignature(0).getRevocationValues().getOCSPResponse(index));
				// A single TElOCSPResponse is reloaded for each stored response; a response that
				// fails to load is skipped unless SBUtils.defaultExceptionHandler rethrows.
				OcspResp = new TElOCSPResponse();
				try {
					for (index = 0, last = nestedVars.owner.FRevocationInfo.getOCSPResponseCount() - 1; index <= last; index++) {
						resp = nestedVars.owner.FRevocationInfo.getOCSPResponse(index);
						try {
							OcspResp.load(resp, 0, resp != null ? resp.length: 0);
							CertValidator.addKnownOCSPResponses(OcspResp);
						}
						catch(Exception e) {
							if (SBUtils.defaultExceptionHandler(e))
								throw e;
						}
					}
					for (index = 0, last = nestedVars.owner.FDSSRevocationInfo.getOCSPResponseCount() - 1; index <= last; index++) {
						resp = nestedVars.owner.FDSSRevocationInfo.getOCSPResponse(index);
						try {
							OcspResp.load(resp, 0, resp != null ? resp.length: 0);
							CertValidator.addKnownOCSPResponses(OcspResp);
						}
						catch(Exception e) {
							if (SBUtils.defaultExceptionHandler(e))
								throw e;
						}
					}
				}
				finally {
					Object[] ocspRef = new Object[] { OcspResp };
					SBUtils.freeAndNil(ocspRef);
					OcspResp = (TElOCSPResponse) ocspRef[0];
				}
			}
			// The handler's certificate storage is offered even when CMS is null.
			if (nestedVars.owner.getCertStorage() != null)
				CertValidator.addKnownCertificates(nestedVars.owner.getCertStorage());
			CertValidator.setPromoteLongOCSPResponses(true);
			TElX509CertificateValidator[] validators = new TElX509CertificateValidator[] { CertValidator };
			// The event sees the fully primed validator and may return another; releaseObj then
			// becomes false and the finally block below does not free the replacement.
			nestedVars.owner.doCertValidatorPrepared(validators, Cert, releaseObj);
			CertValidator = validators[0];
			try {
				// Result caching is switched off after the event, so a replacement validator is
				// configured the same way.
				CertValidator.setCacheValidationResults(false);
				// Example: with FValidationMoment left empty, each call validates at the current
				// UTC time, so two certificates processed a minute apart use different moments.
				if (!SBUtils.dateTimeEquals(nestedVars.owner.FValidationMoment, SBUtils.emptyDateTime()))
					validationMoment = nestedVars.owner.FValidationMoment;
				else
					validationMoment = SBUtils.utcNow();
				Params = new TElX509CertificateValidatorResult();
				try {
					CertValidator.validate(Cert, null, nestedVars.owner.FForceCompleteChainValidation, validationMoment, Params);
					Validity = Params.Validity;
					Reason = Params.Reason;
				}
				finally {
					Object[] paramsRef = new Object[] { Params };
					SBUtils.freeAndNil(paramsRef);
					Params = (TElX509CertificateValidatorResult) paramsRef[0];
				}
			}
			catch(Exception e) {
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				if (!nestedVars.owner.FIgnoreChainValidationErrors)
					throw e;
			}
			// Any validity whose ordinal is not 0 throws 721417 unless errors are ignored; with
			// errors ignored, the used material is collected anyway.
			if (!nestedVars.owner.FIgnoreChainValidationErrors && Validity.fpcOrdinal() != 0)
				throw new EElPDFAdvancedPublicKeySecurityHandlerError(721417, "Chain validation failed");
			// Used certificates are deduplicated by indexOf, CRLs by sameCRL, and OCSP responses
			// by comparing their full encodings byte for byte, so repeated calls for certificates
			// sharing a chain add each item once.
			for (index = 0, last = ((TElCustomCertStorage) CertValidator.getUsedCertificates()).getCount() - 1; index <= last; index++)
				if (((TElCustomCertStorage) nestedVars.owner.FCollectedRevocationInfo.getCertificates()).indexOf(((TElCustomCertStorage) CertValidator.getUsedCertificates()).getCertificate(index)) < 0)
					nestedVars.owner.FCollectedRevocationInfo.getCertificates().add(((TElCustomCertStorage) CertValidator.getUsedCertificates()).getCertificate(index), false);
			for (index = 0, last = ((TElCustomCRLStorage) CertValidator.getUsedCRLs()).getCount() - 1; index <= last; index++) {
				Found = false;
				for (k = 0, innerLast = nestedVars.owner.FCollectedRevocationInfo.getCRLCount() - 1; k <= innerLast; k++)
					if (nestedVars.owner.FCollectedRevocationInfo.getCRL(k).sameCRL(((TElCustomCRLStorage) CertValidator.getUsedCRLs()).getCRL(index), true)) {
						Found = true;
						break;
					}
				if (!Found) {
					idx = nestedVars.owner.FCollectedRevocationInfo.addCRL();
					nestedVars.owner.FCollectedRevocationInfo.getCRL(idx).assign(((TElCustomCRLStorage) CertValidator.getUsedCRLs()).getCRL(index));
				}
			}
			for (index = 0, last = CertValidator.getUsedOCSPResponses().getCount() - 1; index <= last; index++) {
				// Each used OCSP response is stored in its saveFull form, sized by a first call
				// and trimmed after the second.
				TSBInteger.assign(0).fpcDeepCopy(respSize);
				// first call only reports the required size
				((TElOCSPResponse) CertValidator.getUsedOCSPResponses().getItem(index)).saveFull(resp, 0, respSize);
				byte[][] respRef = new byte[][] { resp };
				SBUtils.setLength(respRef, TSBInteger.assign(respSize));
				resp = respRef[0];
				((TElOCSPResponse) CertValidator.getUsedOCSPResponses().getItem(index)).saveFull(resp, 0, respSize);
				byte[][] respRef1 = new byte[][] { resp };
				SBUtils.setLength(respRef1, TSBInteger.assign(respSize));
				resp = respRef1[0];
				Found = false;
				for (k = 0, innerLast = nestedVars.owner.FCollectedRevocationInfo.getOCSPResponseCount() - 1; k <= innerLast; k++)
					if (TSBInteger.equal(respSize, nestedVars.owner.FCollectedRevocationInfo.getOCSPResponse(k) != null ? nestedVars.owner.FCollectedRevocationInfo.getOCSPResponse(k).length : 0) && SBUtils.compareMem(resp, 0, nestedVars.owner.FCollectedRevocationInfo.getOCSPResponse(k), 0, TSBInteger.assign(respSize))) {
						Found = true;
						break;
					}
				if (!Found) {
					idx = nestedVars.owner.FCollectedRevocationInfo.addOCSPResponse();
					nestedVars.owner.FCollectedRevocationInfo.setOCSPResponse(idx, resp);
				}
			}
		}
		finally {
			Object[] certsRef = new Object[] { KnownCerts };
			SBUtils.freeAndNil(certsRef);
			KnownCerts = (TElMemoryCertStorage) certsRef[0];
			Object[] crlsRef = new Object[] { KnownCrls };
			SBUtils.freeAndNil(crlsRef);
			KnownCrls = (TElMemoryCRLStorage) crlsRef[0];
			// Runs in finally, so the finished event fires even when validation threw; the
			// validator is freed afterwards only if the prepared event did not replace it.
			nestedVars.owner.doCertValidatorFinished(CertValidator, Cert, Validity, Reason);
			if (TSBBoolean.assign(releaseObj)) {
				Object[] validatorRef = new Object[] { CertValidator };
				SBUtils.freeAndNil(validatorRef);
				CertValidator = (TElX509CertificateValidator) validatorRef[0];
			}
		}
	}
	finally {
		byte[][] respRef = new byte[][] { resp };
		SBUtils.releaseArray(respRef);
		resp = respRef[0];
	}
  }
  
  /**
   * Fires FOnBeforeSign only when a handler method is assigned; internalSignHash calls it in both
   * the immediate and the async path.
   */
  protected final void doBeforeSign(TElSignedCMSMessage CMS) {
	if (FOnBeforeSign.method.code != null)
		FOnBeforeSign.invoke(this, CMS);
  }
  
  /**
   * Counterpart of doBeforeSign, called right after signing or async initiation and before any
   * timestamp is added.
   */
  protected final void doAfterSign(TElSignedCMSMessage CMS) {
	if (FOnAfterSign.method.code != null)
		FOnAfterSign.invoke(this, CMS);
  }
  
  /**
   * Walks up the parent chain from Obj to the first indirect object and adds it to the xref unless
   * already added. The walk also stops at an object that is its own parent or has no parent, so a
   * chain without any indirect ancestor marks nothing.
   */
  public static final void updateUpperIndirect(TSBPAdESAppendRevocationInfoToDSSVars nestedVars, TElPDFObject Obj) {
	TElPDFObject CurrObj = null;
	CurrObj = Obj;
	while (CurrObj != null) {
		if (CurrObj instanceof TElPDFIndirect) {
			if (!((TElPDFIndirect)CurrObj).getXrefAdded())
				((TElPDFIndirect)CurrObj).xrefAdd();
			break;
		}
		else
			if (CurrObj.getParent() == CurrObj)
				break;
		CurrObj = CurrObj.getParent();
	}
  }
  
  /**
   * Computes the VRI key by hashing the whole FSignature buffer with algorithm id 28929 and
   * upper-casing SBUtils.binaryToString of the digest; the same FSignature yields the same key, so
   * repeated updates reach the same VRI entry.
   */
  public static final String getSignatureVRIKey(TSBPAdESAppendRevocationInfoToDSSVars nestedVars) {
	String result = "";
	byte[] HashRes = new byte[0];
	TElHashFunction HashFunc = null;
	HashFunc = new TElHashFunction(28929, null);
	try {
		HashFunc.update(nestedVars.self.FSignature, 0, nestedVars.self.FSignature != null ? nestedVars.self.FSignature.length: 0);
		HashRes = HashFunc.finish();
		result = SBStrUtils.upperCase(SBUtils.binaryToString(HashRes));
	}
	finally {
		Object[] hashFuncRef = new Object[] { HashFunc };
		SBUtils.freeAndNil(hashFuncRef);
		HashFunc = (TElHashFunction) hashFuncRef[0];
		byte[][] hashResRef = new byte[][] { HashRes };
		SBUtils.releaseArray(hashResRef);
		HashRes = hashResRef[0];
	}
	return result;
  }

    // Lets the event handler substitute the validator; a replaced validator is freed here
    // and the new one must not be released by the caller.
    protected final void doCertValidatorPrepared(TElX509CertificateValidator[] CertValidator, TElX509Certificate Cert, TSBBoolean ReleaseObject) {
        TElX509CertificateValidator CV = null;
        // ReleaseObject starts true and turns false only when the event returned a different
        // validator.
        TSBBoolean.assign(true).fpcDeepCopy(ReleaseObject);
        CV = CertValidator[0];
        if (FOnCertValidatorPrepared.method.code != null)
            CV = FOnCertValidatorPrepared.invoke(this, CV, Cert);
        if (CertValidator[0] != CV) {
            SBUtils.freeAndNil(CertValidator);
            CertValidator[0] = CV;
            TSBBoolean.assign(false).fpcDeepCopy(ReleaseObject);
        }
    }

    /**
     * Passes the validator, certificate, validity and reason to FOnCertValidatorFinished when a
     * handler is assigned; the validator is still alive during the call.
     */
    protected final void doCertValidatorFinished(TElX509CertificateValidator CertValidator, TElX509Certificate Cert, TSBCertificateValidity Validity, int ChainValidationResult) {
        if (FOnCertValidatorFinished.method.code != null)
            FOnCertValidatorFinished.invoke(this, CertValidator, Cert, Validity, ChainValidationResult);
    }

    /**
     * Finds the signer's certificate in Certs by the issuer name and serial number copied from
     * Sig's signer identifier; returns the first match or null.
     */
    protected final TElX509Certificate getSigningCertificate(TElCMSSignature Sig, TElCustomCertStorage Certs) {
        TElX509Certificate result = null;
        TElCertificateLookup Lookup = null;
        int Index = 0;
        result = null;
        Lookup = new TElCertificateLookup(null);
        try {
            Lookup.setCriteria(1025);
            Lookup.getIssuerRDN().assign(Sig.getSigner().getIssuer());
            Lookup.setSerialNumber(SBUtils.cloneArray(Sig.getSigner().getSerialNumber()));
            Lookup.setOptions((short) 3);
            Index = Certs.findFirst(Lookup);
            if (Index >= 0)
                result = Certs.getCertificate(Index);
        } finally {
            Object[] os = new Object[1];
            os[0] = Lookup;
            SBUtils.freeAndNil(os);
            Lookup = (TElCertificateLookup) os[0];
        }
        return result;
    }

    /**
     * Bridge used by signRemote: hands the hash to FOnRemoteSign and stores its answer in
     * SignedHash[0]. It returns true in every case; without a handler SignedHash[0] keeps whatever
     * the caller put there.
     */
    protected final boolean remoteSignCallback(TObject Sender, TObject Param, byte[] Hash, byte[][] SignedHash) {
        boolean result = false;
        if (FOnRemoteSign.method.code != null)
            SignedHash[0] = FOnRemoteSign.invoke(this, Hash);
        result = true;
        return result;
    }

    /**
     * Creates the params on first access, which also switches remote and async certificate choice
     * in internalSignHash from index 0 to the params' index.
     */
    public final TElRemoteSigningParams getRemoteSigningParams() {
        TElRemoteSigningParams result = null;
        if (FRemoteSigningParams == null)
            FRemoteSigningParams = new TElRemoteSigningParams();
        result = FRemoteSigningParams;
        return result;
    }

    /**
     * Reading or setting the index through these accessors creates the params object if needed.
     */
    public final int getRemoteSigningCertIndex() {
        int result = 0;
        result = getRemoteSigningParams().getCertificateIndex();
        return result;
    }

    public final void setRemoteSigningCertIndex(int Value) {
        getRemoteSigningParams().setCertificateIndex(Value);
    }

    public String getName() {
        String result = "";
        result = "EldoS.ObnoRix.PAdES";
        return result;
    }

    public String getDescription() {
        String result = "";
        result = "PAdES signature handler";
        return result;
    }

    /**
     * Returns null when FCMS has no signatures or no certificate store; otherwise the certificate
     * matching signature 0's signer, or null when none matches.
     */
    public TElX509Certificate getSignerCertificate() {
        TElX509Certificate result = null;
        TElCustomCertStorage Certs = null;
        Certs = FCMS.getCertificates();
        if (FCMS.getSignatureCount() <= 0 || Certs == null)
            result = null;
        else
            result = getSigningCertificate(FCMS.getSignature(0), Certs);
        return result;
    }

    /**
     * Returns the handler to a fresh state: the CMS is rebuilt with one signature configured as in
     * initialize, streams emptied, all three revocation holders cleared, flags, options and the
     * validation moment reassigned, and the remote signing params freed.
     * FReuseCollectedRevocationInfo, the async fields and the event handlers keep their values.
     */
    @Override
    public void reset() {
        super.reset();
        FCMS.clearSignatures();
        ((TElCMSMessage) FCMS).createNew(SBUtils.emptyArray(), 0, 0);
        FCMS.addSignature();
        FCMS.getSignature(0).setContentType(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA));
        FCMS.getSignature(0).setSigningOptions((((FCMS.getSignature(0).getSigningOptions()) | (SBCMS.csoIncludeCertToAttributes) | (SBCMS.csoInsertMessageDigests))) & ~SBCMS.csoInsertSigningTime);
        ((TElCMSProperty) FCMS.getSignature(0).getSigningCertificate()).setSigned(true);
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
        FValidationMoment = SBUtils.dateTimeFromOADate(0.0);
        FCMSLoaded = false;
        FDocTimestamp.reset();
        FValidationDetails = TSBCMSAdvancedSignatureValidity.casvUnknown;
        FValidationMessage = "";
        FLegacyNonDetachedSig = false;
        FPAdESOptions = SBPAdES.poCompressDSS;
        FSignatureSizeEstimationStrategy = TSBPAdESSignatureSizeEstimationStrategy.psesSmart;
        FPredefinedSignatureSize = 0;
        FRemoteSigningMode = false;
        Object[] os = new Object[1];
        os[0] = FRemoteSigningParams;
        SBUtils.freeAndNil(os);
        FRemoteSigningParams = (TElRemoteSigningParams) os[0];
        FExtensionIdentifierMode = TSBPAdESExtensionIdentifierMode.peimNoExtensionIdentifier;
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

    /**
     * Meaningful only after validateHash; casvUnknown before the first call or when the validity
     * ordinal was unexpected.
     */
    public TSBCMSAdvancedSignatureValidity getValidationDetails() {
        TSBCMSAdvancedSignatureValidity result = TSBCMSAdvancedSignatureValidity.casvValid;
        result = FValidationDetails;
        return result;
    }

    /**
     * Non-empty only after a failed deep chain validation.
     */
    public String getValidationMessage() {
        String result = "";
        result = FValidationMessage;
        return result;
    }

    // <summary>
    //  Information about the document timestamp
    // </summary>
    public TElClientTSPInfo getDocumentTimestamp() {
        // Filled by loadTimestamp when a loaded signature uses the ETSI.RFC3161 subfilter; reset
        // clears it.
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

    /**
     * Chooses the subfilter written by saveCustomSignatureProps and the path taken by
     * internalSignHash and getEstimatedSignatureSize; loadCustomSignatureProps overwrites it from
     * a loaded signature.
     */
    public void setPAdESSignatureType(TSBPAdESSignatureType value) {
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

    /**
     * Read only by internalValidateHash after a signature validates; it does not affect signing.
     */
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

    /**
     * Read by getEstimatedSignatureSize, internalSignHash and updateSignature; when false those
     * three paths skip chain validation.
     */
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

    /**
     * Set the empty date time to validate at the current time; any other value fixes the moment
     * for every chain validation.
     */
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

    /**
     * Replaces the whole bit set, so callers wanting to keep poCompressDSS must include it in the
     * new value.
     */
    public void setPAdESOptions(int value) {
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

    /**
     * Also makes getEstimatedSignatureSize and internalSignHash pick the certificate by params
     * index instead of by private key.
     */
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

    public TSBPDFSignEvent getOnBeforeSign() {
        TSBPDFSignEvent result = new TSBPDFSignEvent();
        FOnBeforeSign.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeSign(TSBPDFSignEvent value) {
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

    /**
     * The event holders are created after the base constructor returns; doBeforeSign and the other
     * event helpers read their method field, so these holders must exist before any signing or
     * validation.
     */
    public TElPDFAdvancedPublicKeySecurityHandler() {
        super();
        FOnBeforeSign = new TSBPDFSignEvent();
        FOnAfterSign = new TSBPDFSignEvent();
        FOnCertValidatorPrepared = new TSBPDFCertValidatorPreparedEvent();
        FOnCertValidatorFinished = new TSBPDFCertValidatorFinishedEvent();
        FOnRemoteSign = new TSBPDFRemoteSignEvent();
    }

    /**
     * Ignores cls and always constructs this exact class.
     */
    public static TElPDFAdvancedPublicKeySecurityHandler create__fpcvirtualclassmethod__(Class<? extends TElPDFAdvancedPublicKeySecurityHandler> cls) {
        TElPDFAdvancedPublicKeySecurityHandler result = null;
        result = new TElPDFAdvancedPublicKeySecurityHandler();
        return result;
    }

    // Dispatches to create__fpcvirtualclassmethod__ of the given class, looked up by name
    public static TElPDFAdvancedPublicKeySecurityHandler create(Class<? extends TElPDFAdvancedPublicKeySecurityHandler> cls) {
        CreateProcVar callHolder = new CreateProcVar();
        TElPDFAdvancedPublicKeySecurityHandler result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        // The proc var binds cls with the method name and a single Class parameter type; invoke
        // then calls it and casts the result.
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(callHolder);
        result = callHolder.invoke();
        return result;
    }

    // Throws thrown unchanged, checked or not; callers write throw rethrow(e) so the branch ends.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so a checked throwable passes through
        // without a throws clause; the method never returns normally.
        throw (T) thrown;
    }

    /**
     * Typed wrapper over FpcBaseProcVarType that can be built from an instance and method name,
     * from a TMethod, or empty as a target for fpcDeepCopy.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth) {
            super(meth);
        }

        public CreateProcVar() {
        }

        /**
         * Calls the bound function with no arguments through invokeObjectFunc and casts the result
         * to this handler type.
         */
        public final TElPDFAdvancedPublicKeySecurityHandler invoke() {
            TElPDFAdvancedPublicKeySecurityHandler result = null;
            Object[] noArgs = new Object[0];
            Object[] argsCopy = noArgs;
            result = (TElPDFAdvancedPublicKeySecurityHandler) invokeObjectFunc(noArgs);
            return result;
        }
    }
}
