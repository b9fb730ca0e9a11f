package ObnoRix.PKIPDF;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRemoteSigningParams;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.PDF.EElPDFSecurityHandlerError;
import ObnoRix.PDF.TElPDFPublicKeyRevocationInfo;
import ObnoRix.PDF.TElPDFPublicKeySecurityHandler;
import ObnoRix.PKI.SBCMS;
import ObnoRix.PKI.TElCMSSignature;
import ObnoRix.PKI.TElSignedCMSMessage;
import ObnoRix.PKI.TSBCMSRemoteSignCallback;
import org.freepascal.rtl.TObject;

public class TElPDFAdvancedPublicKeySecurityHandler extends TElPDFPublicKeySecurityHandler {
    protected TElSignedCMSMessage FCMS;
    protected TSBPAdESSignatureType FPAdESSignatureType;
    protected TElPDFPublicKeyRevocationInfo FCustomRevocationInfo;
    protected TElPDFPublicKeyRevocationInfo FCollectedRevocationInfo;
    protected boolean FIncludeRevocationInfoToAdbeAttribute;
    protected TSBPAdESSignatureSizeEstimationStrategy FSignatureSizeEstimationStrategy;
    protected int FPAdESOptions;
    protected boolean FRemoteSigningMode;
    protected TElRemoteSigningParams FRemoteSigningParams;
    protected boolean FReuseCollectedRevocationInfo;
    protected TElDCAsyncState FAsyncState;

    protected TSBDCAsyncSignMethod FAsyncSignMethod;
    protected TElDCParameters FAsyncSignPars;
    protected byte[] FAsyncSignData;

    /**
     * Estimated bytes this revocation info adds to the signature. Example: with both flags set,
     * Coeff is 2, so one 1000-byte certificate adds 2*(1000+32) = 2064 bytes on top of the fixed
     * 128.
     */
    public static final int $getEstimatedSignatureSize$433$getRevInfoSize($SBPAdES$$_fpc_nestedvars$84 parentFp, TElPDFPublicKeyRevocationInfo RevInfo, boolean IncludeToCMS, boolean IncludeToRevInfoArchival) {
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
        // The extra 48 bytes are added once for the whole OCSP set, and only when it goes into the
        // CMS.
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
        // Other info is counted once and only for the archival attribute, never multiplied by
        // Coeff.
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
     * Adds 32 bytes per storage certificate on top of its size; returns 0 when there is no
     * storage.
     */
    public static final int $getEstimatedSignatureSize$433$getCertStorageCertsSize($SBPAdES$$_fpc_nestedvars$84 parentFp, TElPDFPublicKeyRevocationInfo RevInfoA, TElPDFPublicKeyRevocationInfo RevInfoB) {
        int result;
        int k;
        int kTo;
        result = 0;
        if (((TElPDFPublicKeySecurityHandler) parentFp.$self).getCertStorage() != null) {
            kTo = ((TElPDFPublicKeySecurityHandler) parentFp.$self).getCertStorage().getCount()-1;
            for (k = 0; k <= kTo; k++) {
                // only certificates not already present in either revocation info are counted
                if ((RevInfoA.getCertificates().indexOf(((TElPDFPublicKeySecurityHandler) parentFp.$self).getCertStorage().getCertificate(k))<0) && (RevInfoB.getCertificates().indexOf(((TElPDFPublicKeySecurityHandler) parentFp.$self).getCertStorage().getCertificate(k))<0)) {
                    result = result + (((TElPDFPublicKeySecurityHandler) parentFp.$self).getCertStorage().getCertificate(k).getCertificateSize()+32);
                }
            }
        }
        return result;
    }

    /**
     * The method, params and data are stored first because internalSignHash reads them from
     * fields; the state it leaves in FAsyncState is handed back through State[0].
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
     * Rebuilds the message from the pre-signature bytes, completes signature 0 with the given
     * state and re-serializes it; a null PreSig is written as an empty stream.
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
            // Unlike the synchronous path, a timestamp failure here always propagates.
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

                // Rewind so the whole saved message is copied into result.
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

    protected byte[] extractAsyncData(TElDCAsyncState State) {
        byte[] result;
        result = TElCMSSignature.extractAdditionalDataFromAsyncState(TElCMSSignature.class, State);
        return result;
    }

    /**
     * Builds and serializes the detached CMS over the given hash; with AsyncMode the signature is
     * only initiated, not computed.
     */
    protected final byte[] internalSignHash(byte[] Hash, int StartIndex, int Count, boolean AsyncMode) {
        try {
        byte[] result;
        $SBPAdES$$_fpc_nestedvars$88 nestedVars;
        nestedVars = new $SBPAdES$$_fpc_nestedvars$88();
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
        nestedVars.$self = this;
        try {
        // Ordinal 2 produces a bare timestamp token: the reply CMS from the TSP server is returned
        // as the signature, and no signing certificate is looked up.
        if (nestedVars.$self.FPAdESSignatureType.fpcOrdinal() == 2) {
            if (nestedVars.$self.FTSPClient == null) {
                throw new EElPDFAdvancedPublicKeySecurityHandlerError(721205, "TSP client component not found");
            }
            nestedVars.$self.FTSPClient.setHashAlgorithm(nestedVars.$self.FHashAlgorithm);
            {
                byte[][] bufRef = new byte[][] { Buf };
                SBUtils.setLength(bufRef, Count);
                Buf = bufRef[0];
            }

            SBUtils.sbMove(Hash,0,Buf,0,Buf!=null?Buf.length:0);
            Res = nestedVars.$self.FTSPClient.timestamp(Buf, Reply);
            ServerResult = Reply.ServerResult;
            FailureInfo = Reply.FailureInfo;
            RepCMS = Reply.ReplyCMS;
            // A nonzero result aborts with the server failure info, so a partial reply is never
            // returned.
            if (Res != 0) {
                throw new EElPDFAdvancedPublicKeySecurityHandlerError(721413, Res, "Timestamping failed (failure info is %d)", FailureInfo);
            }
            result = SBUtils.cloneArray(RepCMS);
        }
        else {
            Index = -1;
            if (nestedVars.$self.getCertStorage() != null) {
                int iTo = nestedVars.$self.getCertStorage().getCount()-1;
                for (I = 0; I <= iTo; I++) {
                    if (nestedVars.$self.getCertStorage().getCertificate(I).getPrivateKeyExists()) {
                        Index = I;
                        break;
                    }
                }
            }
            // Only the local synchronous path needs a certificate with a private key.
            if ((Index == -1) && !(nestedVars.$self.FRemoteSigningMode) && !(AsyncMode)) {
                throw new EElPDFAdvancedPublicKeySecurityHandlerError(721201, "No signing certificate found");
            }

            // In remote or async mode the index found above is replaced by the index from
            // FRemoteSigningParams, or by 0 when there are no params, so a local private key is
            // not required.
            if (nestedVars.$self.FRemoteSigningMode || AsyncMode) {
                if (nestedVars.$self.FRemoteSigningParams == null) {
                    Index = 0;
                }
                else {
                    Index = nestedVars.$self.FRemoteSigningParams.getCertificateIndex();
                }
            }
            // CertFound is false whenever Index is -1 or past the end of the storage; later steps
            // must not look up a certificate in that case.
            if ((Index == -1) || (nestedVars.$self.getCertStorage() == null) || (nestedVars.$self.getCertStorage().getCount() <= Index)) {
                CertFound = false;
            }
            else {
                CertFound = true;
            }
            // The handler fills in signature 0 only, so the message must hold exactly one.
            if (nestedVars.$self.FCMS.getSignatureCount() != 1) {
                throw new EElPDFAdvancedPublicKeySecurityHandlerError(721411, "Exactly one signature is allowed");
            }

            // Collected revocation info is rebuilt unless the estimation strategy has ordinal 0;
            // with any other strategy it is kept only when it is non-empty and
            // FReuseCollectedRevocationInfo is set.
            if ((nestedVars.$self.FSignatureSizeEstimationStrategy.fpcOrdinal() != 0) && (!(!(nestedVars.$self.FCollectedRevocationInfo.isEmpty())) || !(nestedVars.$self.FReuseCollectedRevocationInfo))) {
                nestedVars.$self.FCollectedRevocationInfo.clear();
                if (nestedVars.$self.getAutoCollectRevocationInfo() && CertFound) {
                    nestedVars.$self.validateChainAndCollectRevocationInfo(nestedVars.$self.getCertStorage().getCertificate(Index));
                }
            }
            // Ordinal 1 writes revocation info into the CMS and, if requested, into the adbe
            // attribute as well; ordinal 0 writes it only to the adbe attribute; any other ordinal
            // adds none here.
            if (nestedVars.$self.FPAdESSignatureType.fpcOrdinal() == 1) {
                $internalSignHash$452$addRevInfoToCMS(nestedVars, nestedVars.$self.FCollectedRevocationInfo);
                $internalSignHash$452$addRevInfoToCMS(nestedVars, nestedVars.$self.FCustomRevocationInfo);
                if (nestedVars.$self.FIncludeRevocationInfoToAdbeAttribute) {
                    $internalSignHash$452$addRevInfoToAdbeRevInfoArchivalAttribute(nestedVars, nestedVars.$self.FCollectedRevocationInfo, nestedVars.$self.FCustomRevocationInfo);
                }
            }
            else {
                if (nestedVars.$self.FPAdESSignatureType.fpcOrdinal() == 0) {
                    $internalSignHash$452$addRevInfoToAdbeRevInfoArchivalAttribute(nestedVars, nestedVars.$self.FCollectedRevocationInfo, nestedVars.$self.FCustomRevocationInfo);
                }
            }
            // The content is the hash itself, marked as such and detached, so the document bytes
            // are never embedded.
            nestedVars.$self.FCMS.getContent().init(Hash, StartIndex, Count);
            nestedVars.$self.FCMS.getContent().setContentIsHash(true);
            nestedVars.$self.FCMS.setCertStorage(nestedVars.$self.FCertStorage);
            nestedVars.$self.FCMS.getSignature(0).setDigestAlgorithm(nestedVars.$self.FHashAlgorithm);
            if (SBPAdES.poUseSigningCertificateV2 == (SBPAdES.poUseSigningCertificateV2 & nestedVars.$self.FPAdESOptions)) {
                nestedVars.$self.FCMS.getSignature(0).setSigningOptions(SBCMS.csoForceSigningCertificateV2Usage | nestedVars.$self.FCMS.getSignature(0).getSigningOptions());
                nestedVars.$self.FCMS.getSignature(0).setFingerprintAlgorithm(28932);
            }
            nestedVars.$self.FCMS.setDetached(true);
            nestedVars.$self.FCMS.setUseUndefSize(SBPAdES.poUseUndefBEREncoding == (SBPAdES.poUseUndefBEREncoding & nestedVars.$self.FPAdESOptions));
            if (!(AsyncMode)) {
                nestedVars.$self.doBeforeSign(nestedVars.$self.FCMS);
                if (!(nestedVars.$self.FRemoteSigningMode)) {
                    nestedVars.$self.FCMS.getSignature(0).sign(nestedVars.$self.getCertStorage().getCertificate(Index), nestedVars.$self.getCertStorage());
                }
                else {
                    nestedVars.$self.FCMS.getSignature(0).signRemote(nestedVars.$self.getCertStorage().getCertificate(Index), new TSBCMSRemoteSignCallback(nestedVars.$self, "remoteSignCallback", new Class[]  { TObject.class, TObject.class, Class.forName("[B"), Class.forName("[[B") }), nestedVars.$self.getRemoteSigningParams().getExternalHashCalculation(), nestedVars.$self, nestedVars.$self.getCertStorage());
                }
                nestedVars.$self.doAfterSign(nestedVars.$self.FCMS);
                // A timestamp failure is rethrown when defaultExceptionHandler returns true or
                // FIgnoreTimestampFailure is false; otherwise the signature is saved without a
                // timestamp.
                if (nestedVars.$self.FTSPClient != null) {
                    try {
                        nestedVars.$self.FCMS.getSignature(0).addTimestamp(nestedVars.$self.FTSPClient);
                    }
                    catch (Exception e) {
                        if (SBUtils.defaultExceptionHandler(e)) {
                            throw e;
                        }
                        else {
                            if (!(nestedVars.$self.FIgnoreTimestampFailure)) {
                                throw e;
                            }
                        }
                    }
                }
            }
            else {
                // Method from FAsyncSignPars takes precedence over the one stored by
                // initiateAsyncSign.
                if (nestedVars.$self.FAsyncSignPars != null) {
                    AsyncSignMethod = nestedVars.$self.FAsyncSignPars.getAsyncSignMethod();
                }
                else {
                    AsyncSignMethod = nestedVars.$self.FAsyncSignMethod;
                }
                nestedVars.$self.doBeforeSign(nestedVars.$self.FCMS);
                // The certificate-bound initiation runs only when a certificate was found and the
                // method has ordinal 0; all other cases use the overload without a certificate.
                if (CertFound && (0 == AsyncSignMethod.fpcOrdinal())) {
                    TElDCAsyncState [] _state;
                    _state = new TElDCAsyncState [1];
                    _state[0] = nestedVars.$self.FAsyncState;
                    nestedVars.$self.FCMS.getSignature(0).initiateAsyncSign(nestedVars.$self.getCertStorage().getCertificate(Index), nestedVars.$self.getCertStorage(), nestedVars.$self.FAsyncSignPars, AsyncSignMethod, nestedVars.$self.FAsyncSignData, _state);
                    nestedVars.$self.FAsyncState = _state[0];
                }
                else {
                    TElDCAsyncState [] _state1;
                    _state1 = new TElDCAsyncState [1];
                    _state1[0] = nestedVars.$self.FAsyncState;
                    nestedVars.$self.FCMS.getSignature(0).initiateAsyncSign(nestedVars.$self.FAsyncSignPars, nestedVars.$self.FAsyncSignMethod, nestedVars.$self.FAsyncSignData, _state1);
                    nestedVars.$self.FAsyncState = _state1[0];
                }
                nestedVars.$self.doAfterSign(nestedVars.$self.FCMS);
            }
            // In async mode this saved message carries the initiated signature, which
            // completeAsyncSign later reopens.
            MS = new TElMemoryStream();
            try {
                nestedVars.$self.FCMS.save(MS);
                // Rewind before reading so result receives the message from its first byte.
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
            // Buffers are released on both normal exit and exception.
            SBUtils.releaseArray(new byte[][] { Buf });
            SBUtils.releaseArray(new byte[][] { RepCMS });
            SBUtils.releaseString(new String[] { S });
        }

        return result;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }



}
