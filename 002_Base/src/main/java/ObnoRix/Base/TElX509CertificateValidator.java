package ObnoRix.Base;

import android.content.Context;

import java.util.Date;

public class TElX509CertificateValidator extends TSBBaseObject {
    protected final void deleteStorages() {
        // The one-element array lets freeAndNil free the object and null the reference. Reading
        // the slot back afterwards writes that null into the field.
        Object[] tempVar = new Object[1];
        tempVar[0] = FChainCertificates;
        SBUtils.freeAndNil(tempVar);
        FChainCertificates = (TElMemoryCertStorage) tempVar[0];
        Object[] tempVar2 = new Object[1];
        tempVar2[0] = FCachedCACertificates;
        SBUtils.freeAndNil(tempVar2);
        FCachedCACertificates = (TElMemoryCertStorage) tempVar2[0];
        // Each list's contents are cleared while the list still exists, before the list itself is
        // freed.
        clearTrustedCertificates();
        Object[] tempVar3 = new Object[1];
        tempVar3[0] = FTrustedCertificates;
        SBUtils.freeAndNil(tempVar3);
        FTrustedCertificates = (ArrayList) tempVar3[0];
        clearKnownCertificates();
        Object[] tempVar4 = new Object[1];
        tempVar4[0] = FKnownCertificates;
        SBUtils.freeAndNil(tempVar4);
        FKnownCertificates = (ArrayList) tempVar4[0];
        clearBlockedCertificates();
        Object[] tempVar5 = new Object[1];
        tempVar5[0] = FBlockedCertificates;
        SBUtils.freeAndNil(tempVar5);
        FBlockedCertificates = (ArrayList) tempVar5[0];
        clearKnownCRLs();
        Object[] tempVar6 = new Object[1];
        tempVar6[0] = FKnownCRLs;
        SBUtils.freeAndNil(tempVar6);
        FKnownCRLs = (ArrayList) tempVar6[0];
        clearKnownOCSPResponses();
        Object[] tempVar7 = new Object[1];
        tempVar7[0] = FKnownOCSPResponses;
        SBUtils.freeAndNil(tempVar7);
        FKnownOCSPResponses = (ArrayList) tempVar7[0];
    }

    protected final void deleteCRLRetrievers() {
        int i = 0;

        int stop1 = FCRLRetrievers.getCount() - 1;
        i = 0;
        if (stop1 >= i) {
            // Starting at -1 and incrementing first makes this run for i = 0..stop1. An empty list
            // gives stop1 = -1 and skips the loop entirely.
            i--;
            do  {
                i++;
                ((TElCustomCRLRetriever) FCRLRetrievers.getItem(i)).Free();
            } while(!(stop1 <= i));
        }
        Object[] tempVar = new Object[1];
        tempVar[0] = FCRLRetrievers;
        SBUtils.freeAndNil(tempVar);
        FCRLRetrievers = (ArrayList) tempVar[0];
    }

    protected final void deleteOCSPClients() {
        int i = 0;

        int stop2 = FOCSPClients.getCount() - 1;
        i = 0;
        if (stop2 >= i) {
            i--;
            do  {
                i++;
                ((TElOCSPClient) FOCSPClients.getItem(i)).Free();
            } while(!(stop2 <= i));
        }
        Object[] tempVar = new Object[1];
        tempVar[0] = FOCSPClients;
        SBUtils.freeAndNil(tempVar);
        FOCSPClients = (ArrayList) tempVar[0];
    }

    protected final void deleteCertificateRetrievers() {
        int i = 0;

        int stop3 = FCertificateRetrievers.getCount() - 1;
        i = 0;
        if (stop3 >= i) {
            i--;
            do  {
                i++;
                ((TElCustomCertificateRetriever) FCertificateRetrievers.getItem(i)).Free();
            } while(!(stop3 <= i));
        }
        Object[] tempVar = new Object[1];
        tempVar[0] = FCertificateRetrievers;
        SBUtils.freeAndNil(tempVar);
        FCertificateRetrievers = (ArrayList) tempVar[0];
    }
    
    protected final void addUsedCertificate(TElX509Certificate Cert) {
        // Duplicates are ignored, so repeated use of the same certificate records it once.
        if (FUsedCertificates.indexOf(Cert) < 0) {
            FUsedCertificates.add(Cert, false);
        }
    }

    protected final void addUsedCRL(TElCertificateRevocationList Crl) {
        if (FUsedCRLs.indexOf(Crl) < 0) {
            FUsedCRLs.add(Crl);
        }
    }

    protected final void addUsedOCSPResponse(TElOCSPResponse OcspResp) {
        TElOCSPResponse Resp = null;
        int i = 0;
        boolean Found = false;
        Found = false;

        int stop4 = FUsedOCSPResponses.getCount() - 1;
        i = 0;
        if (stop4 >= i) {
            i--;
            do  {
                i++;
                // Duplicates are detected with equalsTo rather than identity, since the stored
                // items are copies.
                if (((TElOCSPResponse) FUsedOCSPResponses.getItem(i)).equalsTo(OcspResp)) {
                    Found = true;
                    break;
                }
            } while(!(stop4 <= i));
        }

        if (!Found) {
            // The list stores its own copy made with assign, never OcspResp itself, so the caller
            // keeps its object. clearUsedValidationInfo frees these copies.
            Resp = new TElOCSPResponse();
            Resp.assign(OcspResp);
            FUsedOCSPResponses.add_2(Resp);
        }
    }

    protected final void clearUsedValidationInfo() {
        int i = 0;

        FUsedCertificates.clear();
        FUsedCRLs.clear();
        int stop5 = FUsedOCSPResponses.getCount() - 1;
        i = 0;
        if (stop5 >= i) {
            i--;
            do  {
                // Only the OCSP responses are freed one by one, because they are the copies made
                // in addUsedOCSPResponse. Certificates and CRLs are only cleared from their
                // storages.
                i++;
                ((TElOCSPResponse) FUsedOCSPResponses.getItem(i)).Free();
            } while(!(stop5 <= i));
        }

        FUsedOCSPResponses.clear();
    }

    /**
     * This is a superset of validationParametersChanged that adds the revocation settings. It is
     * used to check whether a cached revocation-based result still applies.
     */
    protected final boolean revocationBasedValidationParametersChanged(TElX509CertificateValidationResult Res) {
        boolean result = false;
        if (validationParametersChanged(Res)
                || Res.getCheckCRL() != getCheckCRL()
                || Res.getCheckOCSP() != getCheckOCSP()
                || Res.getIgnoreBadOCSPChains() != getIgnoreBadOCSPChains()
                || Res.getMandatoryCRLCheck() != getMandatoryCRLCheck()
                || Res.getMandatoryOCSPCheck() != getMandatoryOCSPCheck()
                || Res.getMandatoryRevocationCheck() != getMandatoryRevocationCheck()
                || Res.getForceRevocationCheckForRoot() != getForceRevocationCheckForRoot()
                || Res.getOfflineMode() != getOfflineMode()
                || Res.getRevocationCheckPreference().fpcOrdinal() != getRevocationCheckPreference().fpcOrdinal()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns true if any non-revocation setting differs from the one recorded in Res. Revocation
     * settings are deliberately compared only in revocationBasedValidationParametersChanged.
     */
    protected final boolean validationParametersChanged(TElX509CertificateValidationResult Res) {
        boolean result = false;
        if (getIgnoreSystemTrust() == Res.getIgnoreSystemTrust()
                && getUseSystemStorages() == Res.getUseSystemStorages()
                && getCheckValidityPeriodForTrusted() == Res.getCheckValidityPeriodForTrusted()
                && getIgnoreCAKeyUsage() == Res.getIgnoreCAKeyUsage()
                && getIgnoreRevocationKeyUsage() == Res.getIgnoreRevocationKeyUsage()
                && getIgnoreCABasicConstraints() == Res.getIgnoreCABasicConstraints()
                && getIgnoreCANameConstraints() == Res.getIgnoreCANameConstraints()
                && getValidateInvalidCertificates() == Res.getValidateInvalidCertificates()
                && getForceCompleteChainValidationForTrusted() == Res.getForceCompleteChainValidationForTrusted()
                && getRevocationMomentGracePeriod() == Res.getRevocationMomentGracePeriod()
                && getImplicitlyTrustSelfSignedCertificates() == Res.getImplicitlyTrustSelfSignedCertificates()
                && getLookupCRLByNameIfDPNotPresent() == Res.getLookupCRLByNameIfDPNotPresent()
                && getSkipSubjectNameIfAltNameExists() == Res.getSkipSubjectNameIfAltNameExists()
                && getIgnoreSSLKeyUsage() == Res.getIgnoreSSLKeyUsage()) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    protected final TElCustomCertificateRetriever getCertificateRetriever(TSBGeneralName NameType, String Location) {
        TElCustomCertificateRetriever result = null;
        int i = 0;
        result = null;
        // In offline mode no retriever is ever returned, not even one from the manager.
        if (!FOfflineMode) {
            int stop6 = FCertificateRetrievers.getCount() - 1;
            i = 0;
            if (stop6 >= i) {
                i--;
                do  {
                    i++;
                    if (((TElCustomCertificateRetriever) FCertificateRetrievers.getItem(i)).supportsLocation(NameType, Location)) {
                        result = ((TElCustomCertificateRetriever) FCertificateRetrievers.getItem(i));

                        // take the retriever out of the current list
                        FCertificateRetrievers.removeAt(i);
                        // The break is required, not just a shortcut: removeAt has shifted the
                        // later items down one place and stop6 no longer matches the list's count.
                        // A retriever returned from here is no longer in FCertificateRetrievers,
                        // so deleteCertificateRetrievers will not free it.
                        break;
                    }
                } while(!(stop6 <= i));
            }

            // The manager is consulted only when no retriever in the local list supports the
            // location. Its result is not added to FCertificateRetrievers.
            if (result == null) {
                result = FCertRetrieverManager.findCertificateRetrieverByLocation(NameType, Location, this);
            }
        }
        return result;
    }

    protected final TElOCSPClient getOCSPClient(String Location) {
        TElOCSPClient result = null;
        int i = 0;
        result = null;
        // In offline mode this always returns null.
        if (!FOfflineMode) {
            int stop7 = FOCSPClients.getCount() - 1;
            i = 0;
            if (stop7 >= i) {
                i--;
                do  {
                    i++;
                    if (((TElOCSPClient) FOCSPClients.getItem(i)).supportsLocation(Location)) {
                        result = ((TElOCSPClient) FOCSPClients.getItem(i));

                        // take the client out of the current list
                        FOCSPClients.removeAt(i);
                        // Required for the same reason as in getCertificateRetriever. After
                        // removeAt, stop7 is stale. The returned client is no longer freed by
                        // deleteOCSPClients.
                        break;
                    }
                } while(!(stop7 <= i));
            }

            if (result == null) {
                result = FOCSPClientManager.findOCSPClientByLocation(Location, this);
            }
        }
        return result;
    }

    protected final TElCustomCRLRetriever getCRLRetriever(TSBGeneralName NameType, String Location) {
        TElCustomCRLRetriever result = null;
        int i = 0;
        result = null;
        // In offline mode this always returns null.
        if (!FOfflineMode) {
            int stop8 = FCRLRetrievers.getCount() - 1;
            i = 0;
            if (stop8 >= i) {
                i--;
                do  {
                    i++;
                    if (((TElCustomCRLRetriever) FCRLRetrievers.getItem(i)).supports(NameType, Location)) {
                        result = ((TElCustomCRLRetriever) FCRLRetrievers.getItem(i));

                        // take the retriever out of the current list
                        FCRLRetrievers.removeAt(i);
                        // Required for the same reason as in getCertificateRetriever. After
                        // removeAt, stop8 is stale. The returned retriever is no longer freed by
                        // deleteCRLRetrievers.
                        break;
                    }
                } while(!(stop8 <= i));
            }

            if (result == null) {
                result = FCRLManager.findCRLRetriever(NameType, Location, this);
            }
        }
        return result;
    }

    protected final TElX509CertificateValidatorLogger getDefaultLogger() {
        TElX509CertificateValidatorLogger result = null;
        // A caller-assigned FLogger takes precedence. The internal logger is used only while
        // FLogger is null.
        if (FLogger == null) {
            result = FInternalLogger;
        } else {
            result = FLogger;
        }
        return result;
    }

    protected final void addCertificateToCache(TElX509Certificate Certificate, Date ValidityMoment, TSBCertificateValidity Validity, int Reason) {
        TElCacheCertStorage Cache = null;
        TElX509CachedCertificate Cert = null;
        TElX509CertificateValidationResult Res = null;
        int Idx = 0;
        // Results with validity ordinal 3 or 4 are never written to the cache, so
        // isCertificateInCache can never return them.
        if (Validity.fpcOrdinal() != 3 && Validity.fpcOrdinal() != 4) {
            Cache = SBCertValidator.getCertificateCache();
            // The shared cache is written under its write lock. endWrite is in finally so that an
            // exception in add or addValidationResult does not leave it locked.
            Cache.beginWrite();
            try {
                Idx = Cache.indexOf(Certificate);
                if (Idx < 0) {
                    Cache.add(Certificate, ValidityMoment, Validity, Reason, this);
                } else {
                    Cert = ((TElX509CachedCertificate) Cache.getCertificate(Idx));
                    Res = new TElX509CertificateValidationResult(this);
                    Res.setLastValidatedTime(ValidityMoment);
                    Res.setValidity(Validity);
                    Res.setReason(Reason);
                    // A negative index means the cached certificate did not take Res. It is freed
                    // here so it does not leak. Otherwise the cached entry holds it from now on.
                    if (Cert.addValidationResult(Res) < 0) {
                        Object[] tempVar = new Object[1];
                        tempVar[0] = Res;
                        SBUtils.freeAndNil(tempVar);
                        Res = (TElX509CertificateValidationResult) tempVar[0];
                    }
                }
            } finally {
                Cache.endWrite();
            }
        }
    }

    /**
     * Returns true on a usable cached result, with Validity and Reason as one-element
     * out-parameters. A certificate missing from the cache, or a moment outside its
     * ValidFrom..ValidTo, gives false.
     */
    protected final boolean isCertificateInCache(TElX509Certificate Certificate, Date ValidityMoment, TSBCertificateValidity[] Validity, int[] Reason) {
        boolean result = false;
        TElCacheCertStorage Cache = null;
        TElX509CachedCertificate Cert = null;
        TElX509CertificateValidationResult Res = null;
        int Idx = 0;
        int ResIdx = 0;
        int i = 0;
        result = false;

        Cache = SBCertValidator.getCertificateCache();
        // Every return inside this try, including the early ones, still runs endRead in the
        // finally block.
        Cache.beginRead();
        try {
            Idx = Cache.indexOf(Certificate);
            if (Idx < 0) {
                return result;
            } else {
                Cert = ((TElX509CachedCertificate) Cache.getCertificate(Idx));

                // check if the date is within the certificate validity interval
                if (SBUtils.dateTimeCompare(Cert.getValidFrom(), ValidityMoment) <= 0 && SBUtils.dateTimeCompare(ValidityMoment, Cert.getValidTo()) <= 0) {
                    result = true;
                } else {
                    result = false;
                }
                if (result) {
                    // For a permanently invalid or revoked certificate, the first stored result is
                    // reported whatever the current parameters are. This relies on index 0
                    // existing.
                    if (Cert.isPermanentlyInvalid() || Cert.isRevoked(ValidityMoment)) {
                        Validity[0] = Cert.getValidationResults(0).getValidity();
                        Reason[0] = Cert.getValidationResults(0).getReason();
                        result = true;
                        return result;
                    } else {
                        // now see if we have validation result that matches our validation params
                        ResIdx = -1;

                        // Only the first result whose non-revocation parameters match is taken. If
                        // its time or revocation parameters then fail, later results are not
                        // tried.
                        int stop9 = Cert.getValidationResultCount() - 1;
                        i = 0;
                        if (stop9 >= i) {
                            i--;
                            do  {
                                i++;
                                if (!validationParametersChanged(Cert.getValidationResults(i))) {
                                    ResIdx = i;
                                    break;
                                }
                            } while(!(stop9 <= i));
                        }

                        // Validity[0] and Reason[0] are filled before the time checks, so they can
                        // be set even when the method returns false. Callers should read them only
                        // on true.
                        if (ResIdx >= 0) {
                            Res = Cert.getValidationResults(ResIdx);
                            Validity[0] = Res.getValidity();
                            Reason[0] = Res.getReason();
                            // A hit needs a non-empty LastValidatedTime and LastValidatedTime <=
                            // ValidityMoment < LastValidatedTime + FCacheValidityTime ms. For
                            // example, with FCacheValidityTime = 60000 and a last validation at
                            // 10:00:00, moments from 10:00:00 up to but not including 10:01:00
                            // hit. A moment before the last validation never hits.
                            if (!getCheckCRL() && !getCheckOCSP() && !getMandatoryRevocationCheck()) {
                                // for non-revocation-related params simply compare the times
                                if (!SBUtils.isEmptyDateTime(Res.getLastValidatedTime()) && (SBUtils.dateTimeCompare(ValidityMoment, Res.getLastValidatedTime()) >= 0) && (SBUtils.dateTimeCompare(ValidityMoment, SBUtils.dateTimeAddMillis(Res.getLastValidatedTime(), FCacheValidityTime)) < 0)) {
                                    result = true;
                                } else {
                                    result = false;
                                }
                            } else {
                                // the cached result must come from a validation with revocation checks,
                                // be within the cache validity time and use the same revocation parameters
                                if (!Res.getCheckCRL() && !Res.getCheckOCSP() && !Res.getMandatoryRevocationCheck()) {
                                    result = false;
                                } else {
                                    // The revocation comparison also repeats
                                    // validationParametersChanged and compares the preference by
                                    // ordinal.
                                    if (!SBUtils.isEmptyDateTime(Res.getLastValidatedTime()) && (SBUtils.dateTimeCompare(ValidityMoment, Res.getLastValidatedTime()) >= 0) && (SBUtils.dateTimeCompare(ValidityMoment, SBUtils.dateTimeAddMillis(Res.getLastValidatedTime(), FCacheValidityTime)) < 0) && !revocationBasedValidationParametersChanged(Res)) {
                                        result = true;
                                    } else {
                                        result = false;
                                    }
                                }
                            }
                        } else {
                            result = false;
                        }
                    }
                }
            }
        } finally {
            Cache.endRead();
        }
        return result;
    }

    protected final TElCertificateRevocationList findMatchingCRL(TElX509Certificate Certificate, TElDistributionPoint DistributionPoint, TElCustomCRLStorage Storage, Date ValidityMoment) {
        TElCertificateRevocationList result = null;
        int i = 0;
        int j = 0;
        boolean ExtnsOK = false;
        ArrayList TempStorage = null;
        TElCertificateRevocationList ACRL = null;
        TempStorage = new ArrayList();
        try {
            result = null;
            // Candidates are collected into a temporary list so that the filtering below cannot
            // modify Storage.
            Storage.findMatchingCRLs(Certificate, DistributionPoint, TempStorage);

            int stop10 = TempStorage.getCount() - 1;
            i = 0;
            if (stop10 >= i) {
                i--;
                do  {
                    i++;
                    ACRL = ((TElCertificateRevocationList) TempStorage.getItem(i));
                    ExtnsOK = true;

                    // A CRL carrying any critical extension in the "other" list is skipped as
                    // unusable, even if nothing else about it is wrong.
                    int stop11 = ACRL.getExtensions().getOtherCount() - 1;
                    j = 0;
                    if (stop11 >= j) {
                        j--;
                        do  {
                            j++;
                            if (ACRL.getExtensions().getOtherExtension(j).getCritical()) {
                                ExtnsOK = false;
                                break;
                            }
                        } while(!(stop11 <= j));
                    }

                    if (ExtnsOK) {
                        // The first acceptable CRL becomes the candidate without checking its
                        // interval. A later one whose ThisUpdate..NextUpdate interval contains
                        // ValidityMoment is returned at once.
                        if (result != null) {
                            // select the CRL with later validity period
                            if (ACRL.getThisUpdate().compareTo(ValidityMoment) <= 0 && ACRL.getNextUpdate().compareTo(ValidityMoment) >= 0) {
                                result = ACRL;
                                return result;
                            }

                            // Otherwise the CRL with the latest NextUpdate wins. Ties keep the
                            // earlier one. With no acceptable CRL, the result is null.
                            if (result.getNextUpdate().compareTo(ACRL.getNextUpdate()) < 0) {
                                result = ACRL;
                            }
                        } else {
                            result = ACRL;
                        }
                    }
                } while(!(stop10 <= i));
            }
        } finally {
            // TempStorage is freed on every path, including the early return above. Only the list
            // is freed, not the CRLs it referenced.
            Object[] tempVar = new Object[1];
            tempVar[0] = TempStorage;
            SBUtils.freeAndNil(tempVar);
            TempStorage = (ArrayList) tempVar[0];
        }
        return result;
    }

    /**
     * Trust means the certificate was found in a trusted storage. Blocked and known certificates
     * are not consulted here.
     */
    protected final boolean checkIfTrusted(TElX509Certificate Certificate) {
        boolean result = false;
        int SearchResult = 0;
        int i = 0;

        result = false;

        // check first if the certificate is in the trusted list
        int stop12 = FTrustedCertificates.getCount() - 1;
        i = 0;
        if (stop12 >= i) {
            i--;
            do  {
                i++;
                SearchResult = findCertificateInStorage(Certificate, ((TElCustomCertStorage) FTrustedCertificates.getItem(i)));
                if (SearchResult > -1) {
                    result = true;
                    return result;
                }
            } while(!(stop12 <= i));
        }

        // check if certificate is trusted in the system storage
        if ((FAndroidStorage != null) && FUseSystemStorages && !FIgnoreSystemTrust) {
            SearchResult = findCertificateInStorage(Certificate, FAndroidStorage);
            if (SearchResult > -1) {
                result = true;
                return result;
            }
        }

        return result;
    }



    protected Date FCurrentValidityMoment;
    protected boolean FCacheValidationResults;
    protected ArrayList FCRLRetrievers;
    protected ArrayList FOCSPClients;
    protected ArrayList FCertificateRetrievers;
    protected TElMemoryCertStorage FChainCertificates;
    protected TElMemoryCertStorage FCachedCACertificates;
    protected ArrayList FTrustedCertificates;
    protected ArrayList FBlockedCertificates;
    protected ArrayList FKnownCertificates;
    protected ArrayList FKnownCRLs;
    protected ArrayList FKnownOCSPResponses;
    protected TElMemoryCertStorage FUsedCertificates;
    protected TElMemoryCRLStorage FUsedCRLs;
    protected ArrayList FUsedOCSPResponses;
    protected TElJavaCertStorage FAndroidStorage;
    protected boolean FUseSystemStorages;
    protected boolean FIgnoreSystemTrust;

    protected TElCRLManager FCRLManager;
    protected TElOCSPClientManager FOCSPClientManager;
    protected TElCertificateRetrieverManager FCertRetrieverManager;
    protected boolean FCheckOCSP;
    protected boolean FCheckCRL;
    protected TSBCACertificateRetrievedEvent FOnCACertificateRetrieved;
    protected TSBCRLRetrievedEvent FOnCRLRetrieved;
    protected TSBCRLNeededEvent FOnCRLNeeded;
    protected TSBBeforeCertificateRetrieverUseEvent FOnBeforeCertificateRetrieverUse;
    protected TSBBeforeCRLRetrieverUseEvent FOnBeforeCRLRetrieverUse;
    protected TSBBeforeOCSPClientUseEvent FOnBeforeOCSPClientUse;
    protected TSBBeforeCertificateProcessingEvent FOnBeforeCertificateProcessing;
    protected TSBAfterCertificateProcessingEvent FOnAfterCertificateProcessing;
    protected TSBBeforeCertificateValidationEvent FOnBeforeCertificateValidation;
    protected TSBAfterCertificateValidationEvent FOnAfterCertificateValidation;
    protected TSBCACertificateNeededEvent FOnCACertificateNeeded;
    protected TSBCACertificateFoundEvent FOnCACertificateFound;
    protected TSBAfterCRLUseEvent FOnAfterCRLUse;
    protected TSBAfterOCSPResponseUseEvent FOnAfterOCSPResponseUse;
    protected TSBOCSPResponseSignerValidEvent FOnOCSPResponseSignerValid;
    protected TSBCertificateValidatorCRLErrorEvent FOnCRLError;
    protected TSBCertificateValidatorOCSPErrorEvent FOnOCSPError;
    protected boolean FValidateInvalidCertificates;
    protected boolean FCheckValidityPeriodForTrusted;
    protected boolean FIgnoreCAKeyUsage;
    protected boolean FIgnoreRevocationKeyUsage;
    protected boolean FIgnoreSSLKeyUsage;
    protected boolean FIgnoreBadOCSPChains;
    protected boolean FIgnoreCABasicConstraints;
    protected boolean FIgnoreCANameConstraints;
    protected boolean FMandatoryCRLCheck;
    protected boolean FMandatoryOCSPCheck;
    protected boolean FMandatoryRevocationCheck;
    protected boolean FForceCompleteChainValidationForTrusted;
    protected boolean FForceRevocationCheckForRoot;
    protected boolean FOfflineMode;
    protected int FRevocationMomentGracePeriod;
    protected boolean FImplicitlyTrustSelfSignedCertificates;
    protected boolean FPromoteLongOCSPResponses;
    protected ArrayList FValidationStack;

    protected TSBX509RevocationCheckPreference FRevocationCheckPreference;
    protected boolean FLookupCRLByNameIfDPNotPresent;
    protected boolean FSkipSubjectNameIfAltNameExists;

    protected TElX509CertificateValidatorLogger FLogger;
    protected TElX509CertificateValidatorLogger FInternalLogger;

    protected TSBX509CrossCertificationValidationStrategy FCrossCertificationValidationStrategy;
    /**
     * This is in milliseconds, added with dateTimeAddMillis when testing whether a cached result
     * is still fresh.
     */
    protected int FCacheValidityTime;
    protected Context FCtx;

    static {
        fpc_init_typed_consts_helper();
    }
}
