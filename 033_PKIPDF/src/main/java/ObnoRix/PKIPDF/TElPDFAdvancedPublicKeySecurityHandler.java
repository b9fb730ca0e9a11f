package ObnoRix.PKIPDF;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRemoteSigningParams;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.PDF.SBPDFCore;
import ObnoRix.PDF.TElPDFArray;
import ObnoRix.PDF.TElPDFDictionary;
import ObnoRix.PDF.TElPDFIndirect;
import ObnoRix.PDF.TElPDFName;
import ObnoRix.PDF.TElPDFObject;
import ObnoRix.PDF.TElPDFPublicKeyRevocationInfo;
import ObnoRix.PDF.TElPDFPublicKeySecurityHandler;
import ObnoRix.PDF.TElPDFReal;
import ObnoRix.PDF.TSBPDFPublicKeySignatureType;
import ObnoRix.PKI.SBCMS;
import ObnoRix.PKI.TElCMSMessage;
import ObnoRix.PKI.TElCMSProperty;
import ObnoRix.PKI.TElCMSSignature;
import ObnoRix.PKI.TElSignedCMSMessage;

import java.util.Date;
import org.freepascal.rtl.system;

/**
 * PAdES security handler built around one signed CMS message that holds a single signature, along
 * with revocation info, validation and size estimation settings.
 */
public class TElPDFAdvancedPublicKeySecurityHandler extends TElPDFPublicKeySecurityHandler 
{
    protected TElSignedCMSMessage FCMS;
    protected TElMemoryStream FCMSStream;
    protected TElMemoryStream FCMSDataStream;
    protected TSBPAdESSignatureType FPAdESSignatureType;
    protected boolean FUpdateRevocationInfo;
    protected TElPDFPublicKeyRevocationInfo FDSSRevocationInfo;
    protected TElPDFPublicKeyRevocationInfo FCustomRevocationInfo;
    protected TElPDFPublicKeyRevocationInfo FCollectedRevocationInfo;
    protected boolean FDeepValidation;
    protected boolean FAutoCollectRevocationInfo;
    protected boolean FIgnoreChainValidationErrors;
    protected boolean FForceCompleteChainValidation;
    protected boolean FIncludeRevocationInfoToAdbeAttribute;
    protected Date FValidationMoment;
    protected boolean FCMSLoaded;
    protected TSBCMSAdvancedSignatureValidity FValidationDetails;
    protected String FValidationMessage;
    protected boolean FLegacyNonDetachedSig;
    protected TSBPAdESSignatureSizeEstimationStrategy FSignatureSizeEstimationStrategy;
    protected TSBPDFSignEvent FOnBeforeSign;
    protected TSBPDFSignEvent FOnAfterSign;
    protected TSBPDFCertValidatorPreparedEvent FOnCertValidatorPrepared;
    protected TSBPDFCertValidatorFinishedEvent FOnCertValidatorFinished;
    protected TSBPDFRemoteSignEvent FOnRemoteSign;
    protected TElClientTSPInfo FDocTimestamp;
    protected int FPAdESOptions;
    protected int FPredefinedSignatureSize;
    protected boolean FRemoteSigningMode;
    protected TElRemoteSigningParams FRemoteSigningParams;
    protected TSBPAdESExtensionIdentifierMode FExtensionIdentifierMode;
    protected boolean FReuseCollectedRevocationInfo;
    protected boolean FOfflineMode;
    protected TElDCAsyncState FAsyncState;
    protected TSBDCAsyncSignMethod FAsyncSignMethod;
    protected TElDCParameters FAsyncSignPars;
    protected byte[] FAsyncSignData;
    
    /**
     * Tells whether a signature dictionary SubFilter can be processed by this handler.
     */
    protected boolean isSignatureFormatSupported(String Format)
    {
        boolean result = false;
        // The comparison returns 0 on equality, so the result is true only for an exact match of
        // one of these four SubFilter names. adbe.pkcs7.sha1 is accepted here but is never written
        // by saveCustomSignatureProps.
        if ((system.fpc_unicodestr_compare_equal(Format, "adbe.pkcs7.detached") != 0) && (system.fpc_unicodestr_compare_equal(Format, "ETSI.CAdES.detached") != 0) && (system.fpc_unicodestr_compare_equal(Format, "ETSI.RFC3161") != 0) && (system.fpc_unicodestr_compare_equal(Format, "adbe.pkcs7.sha1") != 0))
            result = false;
        else
            result = true;
        return result;
    }
    
    /**
     * Sets the defaults: enhanced PAdES type, detached PKCS7-SHA1 signature type, DSS compression
     * and automatic revocation collection.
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
        // The OR keeps the options already on signature 0 and adds message digests and the
        // certificate-in-attributes flag. The AND NOT runs last, so the signing time attribute is
        // left out even if it was already set.
        signature.setSigningOptions(~SBCMS.csoInsertSigningTime & options);
        ((TElCMSProperty) FCMS.getSignature(0).getSigningCertificate()).setSigned(true);
        FDSSRevocationInfo = new TElPDFPublicKeyRevocationInfo();
        FCollectedRevocationInfo = new TElPDFPublicKeyRevocationInfo();
        FCustomRevocationInfo = new TElPDFPublicKeyRevocationInfo();
        FDeepValidation = true;
        FAutoCollectRevocationInfo = true;
        FIgnoreChainValidationErrors = false;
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
     * Releases every owned object and string before the base class finalizes.
     */
    @Override
    protected void finalizeHandler()
    {
        // Each field goes through a one-element array so that freeAndNil can reset the reference,
        // and the result is read back into the field.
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
        // The base cleanup runs after this class has released its own objects.
        super.finalizeHandler();
    }
    
    /**
     * Writes the SubFilter for the PAdES type and, when requested, registers developer extensions
     * in the document catalog.
     */
    protected void saveCustomSignatureProps(TElPDFDictionary Dict)
    {
        $SBPAdES$$_fpc_nestedvars$83 frame = new $SBPAdES$$_fpc_nestedvars$83();
        String SubFilter = "";
        TElPDFDictionary Cat = null;
        frame.$hiddenExts = null;
        int ObjNum = 0;
        int GenNum = 0;
        frame.$hiddenObj = null;
        int EL = 0;
        frame.$self = this;
        switch (frame.$self.FPAdESSignatureType.fpcOrdinal())
        {
            case 0 :
                SubFilter = "adbe.pkcs7.detached";
                break;
            
            case 1 :
                SubFilter = "ETSI.CAdES.detached";
                break;
            
            case 2 :
                SubFilter = "ETSI.RFC3161";
                // Document timestamps also get Type DocTimeStamp in the signature dictionary.
                SBPDFCore.addNameObjectToDictionary(Dict, "Type", "DocTimeStamp");
                break;
            
            default :
                // Ordinals beyond 2 write the literal SubFilter UNKNOWN.
                SubFilter = "UNKNOWN";
                break;
            
        }
        SBPDFCore.addNameObjectToDictionary(Dict, "SubFilter", SubFilter);
        // Ordinal 0 writes no developer extensions, and the catalog is then left unchanged.
        if (frame.$self.FExtensionIdentifierMode.fpcOrdinal() != 0)
        {
            Cat = frame.$self.getDocumentCatalog();
            frame.Exts = SBPDFCore.getDictionaryObjectFromDictionary(Cat, "Extensions", false);
            if (frame.Exts == null)
            {
                frame.Exts = new TElPDFDictionary(((TElPDFPublicKeySecurityHandler) (frame.$self)).FPDFFile);
                ((TElPDFArray) (frame.Exts)).setRender(true);
                Cat.add(SBUtils.bytesOfString("Extensions"), frame.Exts);
                // The catalog has just been changed, so its indirect parent, if it has one, is
                // passed to xrefAddOnce.
                if (((TElPDFObject) Cat).getParent() instanceof TElPDFIndirect)
                    ((TElPDFIndirect) ((TElPDFObject) Cat).getParent()).xrefAddOnce();
                
            }
            
            // ESIC entries are written with extension level 2, and ADBE entries always with level
            // 8.
            EL = 2;
            // Which developer extensions get registered in the catalog
            switch (frame.$self.FExtensionIdentifierMode.fpcOrdinal())
            {
                case 1 :
                    $saveCustomSignatureProps$430$addExtension(frame, "ESIC", "1.7", EL, false);
                    break;
                
                case 2 :
                    $saveCustomSignatureProps$430$addExtension(frame, "ADBE", "1.7", 8, false);
                    break;
                
                case 3 :
                    // Mode 2 overwrites an existing ADBE entry, while modes 3 and 4 keep it.
                    $saveCustomSignatureProps$430$addExtension(frame, "ADBE", "1.7", 8, true);
                    break;
                
                case 4 :
                    $saveCustomSignatureProps$430$addExtension(frame, "ESIC", "1.7", EL, false);
                    $saveCustomSignatureProps$430$addExtension(frame, "ADBE", "1.7", 8, true);
                    break;
                
            }
        }
    }
    
    /**
     * Only an entry that already exists and has SkipIfExists set is left untouched. Otherwise
     * BaseVersion and ExtensionLevel are written. An existing entry is edited in place, and a
     * value of the wrong object type is replaced rather than edited.
     */
    public static final void $saveCustomSignatureProps$430$addExtension($SBPAdES$$_fpc_nestedvars$83 frame, String ExtName, String BaseVersion, int ExtensionLevel, boolean SkipIfExists)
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
                ExtDict = new TElPDFDictionary(((TElPDFPublicKeySecurityHandler) (frame.$self)).FPDFFile);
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
            
            // Only a newly created dictionary is added, after it has been filled. An existing one
            // is already inside Extensions.
            if (ExtDictCreated)
                frame.Exts.add(ExtName, ExtDict);
            
        }
        
    }
    
    /**
     * Returns the number of bytes to reserve for the signature contents. It may validate chains
     * and contact the TSP client, and it throws when no usable certificate exists outside async or
     * remote mode.
     */
    protected int getEstimatedSignatureSize(boolean AsyncMode)
    {
        $SBPAdES$$_fpc_nestedvars$84 frame = new $SBPAdES$$_fpc_nestedvars$84();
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
        frame.$self = this;
        // Ordinal 3 uses the predefined size as is, including 0. Ordinals 1 and 2 compute an
        // estimate. Any other strategy gets a flat size.
        if (frame.$self.FSignatureSizeEstimationStrategy.fpcOrdinal() == 3)
            result = frame.$self.FPredefinedSignatureSize;
        else
            if (frame.$self.FSignatureSizeEstimationStrategy.fpcOrdinal() == 1 || frame.$self.FSignatureSizeEstimationStrategy.fpcOrdinal() == 2)
        {
            // Document timestamp signatures reserve a flat 8192 bytes and need no certificate.
            if (frame.$self.FPAdESSignatureType.fpcOrdinal() == 2)
                result = 8192;
            else
            {
                // -1 means that no signing certificate was found.
                Index = -1;
                if (((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage() != null)
                {
                    if (((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage().getCount() > 0)
                    {
                        if (frame.$self.FRemoteSigningMode == false)
                        {
                            // Find cert having private key.
                            int stop92 = ((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage().getCount() - 1;
                            I = 0;
                            if ( stop92 >= I )
                            {
                                I --;
                                do {
                                    I++;
                                    if (((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage().getCertificate(I).getPrivateKeyExists())
                                    {
                                        Index = I;
                                        break;
                                    }
                                } while(!(stop92 <= I));
                            }
                            
                        }
                        else
                            if (frame.$self.FRemoteSigningParams == null)
                            Index = 0;
                        else
                        {
                            // In remote mode the certificate index comes from the remote signing
                            // parameters. An index at or past the storage count leaves Index at
                            // -1, and no range check is made for negative values. Without
                            // parameters, certificate 0 is used.
                            if (((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage().getCount() > frame.$self.FRemoteSigningParams.getCertificateIndex())
                                Index = frame.$self.FRemoteSigningParams.getCertificateIndex();
                            
                        }
                        
                    }
                    
                }
                
                if (Index != -1)
                {
                    // Estimating has a side effect. The collected revocation info is always
                    // cleared, and it is refilled for the chosen certificate only when
                    // auto-collection is on. Otherwise it stays empty.
                    frame.$self.FCollectedRevocationInfo.clear();
                    if (frame.$self.getAutoCollectRevocationInfo())
                    {
                        frame.$self.validateChainAndCollectRevocationInfo(((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage().getCertificate(Index));
                    }
                    
                    result = 192;
                    // For CAdES the second flag follows FIncludeRevocationInfoToAdbeAttribute. For
                    // adbe.pkcs7.detached both flags are fixed. Other types add no revocation info
                    // size.
                    if (frame.$self.FPAdESSignatureType.fpcOrdinal() == 1)
                    {
                        result += $getEstimatedSignatureSize$433$getRevInfoSize(frame, frame.$self.FCollectedRevocationInfo, true, frame.$self.FIncludeRevocationInfoToAdbeAttribute);
                        result += $getEstimatedSignatureSize$433$getRevInfoSize(frame, frame.$self.FCustomRevocationInfo, true, frame.$self.FIncludeRevocationInfoToAdbeAttribute);
                    }
                    else
                        if (frame.$self.FPAdESSignatureType.fpcOrdinal() == 0)
                    {
                        result += $getEstimatedSignatureSize$433$getRevInfoSize(frame, frame.$self.FCollectedRevocationInfo, false, true);
                        result += $getEstimatedSignatureSize$433$getRevInfoSize(frame, frame.$self.FCustomRevocationInfo, false, true);
                    }
                    
                    // Certificates from both the collected and the custom revocation info are
                    // counted, plus 64 bytes of overhead.
                    result += $getEstimatedSignatureSize$433$getCertStorageCertsSize(frame, frame.$self.FCollectedRevocationInfo, frame.$self.FCustomRevocationInfo);
                    result += 64;
                    // Size of the issuer name of the signing certificate
                    CertIDLen = 0;
                    I = 0;
                    int stop153 = ((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage().getCertificate(Index).getIssuerRDN().getCount() - 1;
                    if ( I <= stop153 )
                    {
                        I--;
                        do {
                            I++;
                            byte[] rdnValue = ((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage().getCertificate(Index).getIssuerRDN().getValue(I);
                            int valueLen = rdnValue != null ? rdnValue.length : 0;
                            byte[] rdnOID = ((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage().getCertificate(Index).getIssuerRDN().getOID(I);
                            // Each issuer RDN element costs its OID length plus its value length
                            // plus 24 bytes, and a null part counts as 0. For example, two
                            // elements with OID 3/value 10 and OID 3/value 20 give
                            // (3+10+24)+(3+20+24) = 84.
                            CertIDLen = ((CertIDLen + (rdnOID != null ? rdnOID.length : 0) + valueLen) + 24);
                        } while(!(stop153 <= I));
                    }
                    
                    result += CertIDLen;
                    byte[] serialNumber = ((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage().getCertificate(Index).getSerialNumber();
                    // Serial number bytes plus 16, with a null serial counting as 0.
                    result += (serialNumber != null ? serialNumber.length : 0) + 16;
                    if (((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage().getCertificate(Index).getKeyMaterial() instanceof TElRSAKeyMaterial)
                    {
                        // RSA keys are sized from the modulus: public key bits / 8 + 16, then
                        // another 24. A 2048-bit key adds 256 + 16 + 24 = 296 bytes.
                        result += (((TElPDFPublicKeySecurityHandler) (frame.$self)).getCertStorage().getCertificate(Index).getPublicKeySize() >>> 3) + 16;
                        result += 24;
                    }
                    else
                        result += 3072;	// some space for various asymmetric public keys.
                    
                    // The issuer name length is added a second time here, together with 420 fixed
                    // bytes.
                    result += CertIDLen + 420;
                    if (((TElPDFPublicKeySecurityHandler) (frame.$self)).FTSPClient != null)
                    {
                        // Only strategy ordinal 2 measures a real timestamp reply. The other
                        // estimating strategy reserves 8192 bytes.
                        if (frame.$self.FSignatureSizeEstimationStrategy.fpcOrdinal() != 2)
                            result += 8192;
                        else
                        {
                            // Request a timestamp over a blank digest to measure the reply size
                            ((TElPDFPublicKeySecurityHandler) (frame.$self)).FTSPClient.setHashAlgorithm(((TElPDFPublicKeySecurityHandler) (frame.$self)).FHashAlgorithm);
                            byte[][] bufRef = new byte[][] { Buf };
                            // The buffer is one digest long for the current hash algorithm, so a
                            // 256-bit digest gives 32 bytes. The TSP client's hash algorithm was
                            // changed just above and stays changed.
                            SBUtils.setLength(bufRef, SBUtils.getDigestSizeBits(((TElPDFPublicKeySecurityHandler) (frame.$self)).FHashAlgorithm) >>> 3);
                            Buf = bufRef[0];
                            try {
                                Res = ((TElPDFPublicKeySecurityHandler) (frame.$self)).FTSPClient.timestamp(Buf, Reply);
                                ServerResult = Reply.ServerResult;
                                FailureInfo = Reply.FailureInfo;
                                RepCMS = Reply.ReplyCMS;
                                // A nonzero result from the timestamp call falls back to the flat
                                // 8192 bytes. A success counts the real reply CMS length, and a
                                // null reply counts as 0.
                                if (Res != 0)
                                    result += 8192;
                                else
                                    result += RepCMS != null ? RepCMS.length : 0;
                                
                            }
                            finally {
                                // Both buffers are released even when the timestamp call throws.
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
                    // Without a certificate, only async or remote signing can go on, with a flat
                    // reservation. Otherwise signing cannot proceed.
                    if (AsyncMode || frame.$self.FRemoteSigningMode)
                    {
                        result = 16384;
                        if (frame.$self.FIncludeRevocationInfoToAdbeAttribute)
                            result += 16384;
                        
                    }
                    else
                        throw new EElPDFAdvancedPublicKeySecurityHandlerError(721201, "No signing certificate found");
                    
                }
                
            }
            
        }
        else
        {
            // Strategies outside 1 to 3 reserve 16384 bytes, doubled when revocation info goes
            // into the adbe attribute.
            result = 16384;
            if (frame.$self.FIncludeRevocationInfoToAdbeAttribute)
                result += 16384;
            
        }
        
        return result;
    }
    
    static {
        fpc_init_typed_consts_helper();
    }
}
