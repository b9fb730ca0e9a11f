/*
 * Validates X.509 certificates by walking the issuer tree one level at a time. CA candidates come
 * from caller, cached, chain, trusted, known and Android system storages, or are downloaded
 * through Authority Information Access. Each certificate and CA pair is checked for signature,
 * validity period, CA extensions and revocation by CRL and OCSP. The public validate,
 * validateForSSL, validateForSMIME and validateForTimestamping methods prepare per-run state and
 * reach internalValidate, which calls itself again through validateCRL and validateOCSP to check
 * revocation signers, with FValidationStack stopping loops. Verdicts are shared across instances
 * in the certificate cache from SBCertValidator under its read/write lock, and retrievers and OCSP
 * clients are borrowed from pools or shared managers and returned after each use.
 */
package ObnoRix.Base;

import android.content.Context;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Configuration flags, storage lists, event holders and per-run state all live in fields here.
 * Per-run state, such as FChainCertificates, FValidationStack and the Used lists, is reset or
 * filled by the public validate entry points, so the results of one run are read from the instance
 * after that run returns.
 */
public class TElX509CertificateValidator extends TSBBaseObject {
    /**
     * Tears down the storage fields during Destroy. Each list is emptied through its clear method
     * before the list object itself is released. clearKnownOCSPResponses also frees every stored
     * response, because those are copies made by addKnownOCSPResponses. The trusted, known and
     * blocked lists hold caller storages, and their clear methods call only the list's clear.
     */
    protected final void deleteStorages() {
        Object[] tempVar = new Object[1];
        // freeAndNil receives a one-element array so that it can replace the reference, and slot 0
        // is read back into the field afterwards; every freeAndNil call in this class uses this
        // same pattern.
        tempVar[0] = FChainCertificates;
        SBUtils.freeAndNil(tempVar);
        FChainCertificates = (TElMemoryCertStorage) tempVar[0];
        Object[] tempVar2 = new Object[1];
        tempVar2[0] = FCachedCACertificates;
        SBUtils.freeAndNil(tempVar2);
        FCachedCACertificates = (TElMemoryCertStorage) tempVar2[0];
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
        // This is the only clear method here that frees its items one by one before emptying the
        // list, since the items are response copies owned by this validator.
        clearKnownOCSPResponses();
        Object[] tempVar7 = new Object[1];
        tempVar7[0] = FKnownOCSPResponses;
        SBUtils.freeAndNil(tempVar7);
        FKnownOCSPResponses = (ArrayList) tempVar7[0];
    }

    /**
     * Frees every CRL retriever still in the per-instance pool, then the pool list itself.
     * retrieveCRLs hands each borrowed retriever back to this pool, including those that
     * FCRLManager created, so all of them are freed here.
     */
    protected final void deleteCRLRetrievers() {
        int i = 0;

        // stop1 is count minus one, so an empty pool gives -1 and the loop is skipped. The
        // do-while first steps i back to -1 so that its first pass visits index 0. For example,
        // with three retrievers stop1 is 2, i runs 0, 1, 2, and the loop ends when stop1 <= i.
        int stop1 = FCRLRetrievers.getCount() - 1;
        i = 0;
        if (stop1 >= i) {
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

    /**
     * Same pattern as deleteCRLRetrievers, for the OCSP client pool that performOCSPCheck returns
     * clients to after each responder. Clients obtained from FOCSPClientManager end up here as
     * well and are freed with the rest.
     */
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

    /**
     * Same pattern for the certificate retriever pool that findCA fills when it returns a borrowed
     * retriever after trying an Authority Information Access location.
     */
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
    
    /**
     * Records a certificate the first time internalValidate processes it. This includes
     * certificates met in nested signer checks for CRLs and OCSP responses, so getUsedCertificates
     * lists every certificate the last run touched. Duplicates are filtered with the storage's
     * indexOf.
     */
    protected final void addUsedCertificate(TElX509Certificate Cert) {
        if (FUsedCertificates.indexOf(Cert) < 0) {
            FUsedCertificates.add(Cert, false);
        }
    }

    /**
     * Each CRL that performCRLCheck examines is recorded once before validateCRL runs, so CRLs
     * that fail validation also show up in getUsedCRLs.
     */
    protected final void addUsedCRL(TElCertificateRevocationList Crl) {
        if (FUsedCRLs.indexOf(Crl) < 0) {
            FUsedCRLs.add(Crl);
        }
    }

    /**
     * Unlike the certificate and CRL lists, this stores a new TElOCSPResponse filled by assign
     * rather than the object passed in. This matters because performOCSPCheck frees a downloaded
     * response right after use. An entry that equalsTo the given response prevents a second copy,
     * and clearUsedValidationInfo frees the copies.
     */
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
                // The first equal entry ends the scan; Found then skips making a copy.
                if (((TElOCSPResponse) FUsedOCSPResponses.getItem(i)).equalsTo(OcspResp)) {
                    Found = true;
                    break;
                }
            } while(!(stop4 <= i));
        }

        if (!Found) {
            Resp = new TElOCSPResponse();
            Resp.assign(OcspResp);
            FUsedOCSPResponses.add_2(Resp);
        }
    }

    /**
     * Runs at the start of validate and of validateForSSL when it isn't internal, so the Used
     * lists describe only the latest top-level run. Certificates and CRLs are just cleared from
     * their storages. OCSP entries are freed one by one first, because addUsedOCSPResponse created
     * them.
     */
    protected final void clearUsedValidationInfo() {
        int i = 0;

        FUsedCertificates.clear();
        FUsedCRLs.clear();
        // An empty list gives stop5 = -1, which skips the freeing loop; the list is cleared either
        // way.
        int stop5 = FUsedOCSPResponses.getCount() - 1;
        i = 0;
        if (stop5 >= i) {
            i--;
            do  {
                i++;
                ((TElOCSPResponse) FUsedOCSPResponses.getItem(i)).Free();
            } while(!(stop5 <= i));
        }

        FUsedOCSPResponses.clear();
    }

    /**
     * Extends validationParametersChanged with the revocation settings: CRL and OCSP checking, bad
     * OCSP chains, the three mandatory flags, root revocation checking, offline mode and the
     * preference ordinal. isCertificateInCache calls it only when the current run checks
     * revocation. As a result, a cached verdict reached with OCSP off is not reused by a run with
     * OCSP on. Any single differing value makes this return true.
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
     * Returns true when any of the fourteen non-revocation settings differs between this validator
     * and the settings stored with a cached result. A match needs every pair to be equal, because
     * the test is one conjunction of equalities. The boolean is inverted at the end because the
     * method answers whether something changed.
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

    /**
     * Borrows a certificate retriever for a location. The first pooled retriever whose
     * supportsLocation accepts the location is taken out of FCertificateRetrievers, so no other
     * lookup can hand out the same object while it is in use. Otherwise FCertRetrieverManager is
     * asked. The caller must add the result back to the pool afterwards, as findCA does in its
     * finally block. In offline mode the method returns null without searching.
     */
    protected final TElCustomCertificateRetriever getCertificateRetriever(TSBGeneralName NameType, String Location) {
        TElCustomCertificateRetriever result = null;
        int i = 0;
        result = null;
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
                        break;
                    }
                } while(!(stop6 <= i));
            }

            // Reached only when no pooled retriever accepts the location; the manager receives
            // this validator as its owner argument.
            if (result == null) {
                result = FCertRetrieverManager.findCertificateRetrieverByLocation(NameType, Location, this);
            }
        }
        return result;
    }

    /**
     * Borrows an OCSP client the same way as getCertificateRetriever: a pooled client whose
     * supportsLocation accepts the URL is removed from FOCSPClients, or else FOCSPClientManager
     * supplies one. performOCSPCheck returns the client to the pool in a finally block, and
     * offline mode yields null.
     */
    protected final TElOCSPClient getOCSPClient(String Location) {
        TElOCSPClient result = null;
        int i = 0;
        result = null;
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

    /**
     * Borrows a CRL retriever in the same way, matching pooled retrievers with supports on name
     * type and location before asking FCRLManager. retrieveCRLs puts it back into FCRLRetrievers
     * afterwards, and offline mode yields null, so no download is attempted.
     */
    protected final TElCustomCRLRetriever getCRLRetriever(TSBGeneralName NameType, String Location) {
        TElCustomCRLRetriever result = null;
        int i = 0;
        result = null;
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

    /**
     * Every log call in this class goes through here. Setting a logger with setLogger redirects
     * all entries to it, and setting it back to null falls back to FInternalLogger, which the
     * Context constructor creates and Destroy frees.
     */
    protected final TElX509CertificateValidatorLogger getDefaultLogger() {
        TElX509CertificateValidatorLogger result = null;
        if (FLogger == null) {
            result = FInternalLogger;
        } else {
            result = FLogger;
        }
        return result;
    }

    /**
     * Stores the verdict for a certificate in the shared cache under its write lock. A certificate
     * not yet cached is added together with its first result. For a cached one, a new
     * TElX509CertificateValidationResult is built with this validator passed in and filled with
     * the moment, validity and reason. When addValidationResult returns a negative index, the
     * entry did not take the result, so the result is freed here.
     */
    protected final void addCertificateToCache(TElX509Certificate Certificate, Date ValidityMoment, TSBCertificateValidity Validity, int Reason) {
        TElCacheCertStorage Cache = null;
        TElX509CachedCertificate Cert = null;
        TElX509CertificateValidationResult Res = null;
        int Idx = 0;
        // Verdicts whose validity ordinal is 3 or 4 are never cached, so runs ending that way are
        // repeated in full every time.
        if (Validity.fpcOrdinal() != 3 && Validity.fpcOrdinal() != 4) {
            Cache = SBCertValidator.getCertificateCache();
            Cache.beginWrite();
            try {
                // The lookup and the add run under the same write lock, so a certificate cannot be
                // added twice by validators that store it at the same time.
                Idx = Cache.indexOf(Certificate);
                if (Idx < 0) {
                    Cache.add(Certificate, ValidityMoment, Validity, Reason, this);
                } else {
                    Cert = ((TElX509CachedCertificate) Cache.getCertificate(Idx));
                    Res = new TElX509CertificateValidationResult(this);
                    Res.setLastValidatedTime(ValidityMoment);
                    Res.setValidity(Validity);
                    Res.setReason(Reason);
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
     * Looks for a reusable cached verdict under the read lock and returns true with Validity[0]
     * and Reason[0] filled when one applies. A permanently invalid or revoked entry answers at
     * once from its first stored result. Otherwise the first stored result with matching settings
     * is used, and it must be fresh: a result validated at time T serves moments from T up to just
     * before T plus FCacheValidityTime, which is T + 300000 ms by default.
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

        // The cache is shared by all validators, so every read path holds the read lock. A return
        // inside the try still runs the finally that releases it.
        Cache = SBCertValidator.getCertificateCache();
        Cache.beginRead();
        try {
            Idx = Cache.indexOf(Certificate);
            if (Idx < 0) {
                return result;
            } else {
                // The cached certificate must cover ValidityMoment, and both ends count, so a
                // moment exactly at getValidTo still qualifies; outside that range the method
                // returns false and normal validation runs.
                Cert = ((TElX509CachedCertificate) Cache.getCertificate(Idx));

                // check if the date is within the certificate validity interval
                if (SBUtils.dateTimeCompare(Cert.getValidFrom(), ValidityMoment) <= 0 && SBUtils.dateTimeCompare(ValidityMoment, Cert.getValidTo()) <= 0) {
                    result = true;
                } else {
                    result = false;
                }
                if (result) {
                    // Revoked or permanently invalid certificates bypass the settings and
                    // freshness checks, because such a verdict holds whatever the settings are.
                    if (Cert.isPermanentlyInvalid() || Cert.isRevoked(ValidityMoment)) {
                        // Entry 0 gives the answer even when later results differ.
                        Validity[0] = Cert.getValidationResults(0).getValidity();
                        Reason[0] = Cert.getValidationResults(0).getReason();
                        result = true;
                        return result;
                    } else {
                        // now see if we have validation result that matches our validation params
                        ResIdx = -1;

                        // The first result whose fourteen settings all match wins; results stored
                        // after it are not looked at.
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

                        // Validity[0] and Reason[0] are filled from the chosen result before its
                        // freshness is tested, so they are set even when false comes back;
                        // internalValidate copies them out only when true comes back.
                        if (ResIdx >= 0) {
                            Res = Cert.getValidationResults(ResIdx);
                            Validity[0] = Res.getValidity();
                            Reason[0] = Res.getReason();
                            // A run that checks no revocation accepts any fresh result with
                            // matching settings, even one computed with revocation checks.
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
                                    // A result computed without revocation checks cannot stand in
                                    // for a run that wants them, so full validation follows.
                                    result = false;
                                } else {
                                    // With revocation in play, the result must also be fresh and
                                    // share every revocation setting. For example, a result stored
                                    // with CRL checking only does not serve a run that also checks
                                    // OCSP.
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

    /**
     * Picks one CRL for a certificate and distribution point from a storage. The storage's
     * matching CRLs are gathered into a scratch list. A CRL with any critical entry among its
     * other extensions is ignored. The first acceptable CRL is kept, and a later one replaces it
     * when its nextUpdate is later, or is returned at once when its thisUpdate to nextUpdate range
     * covers ValidityMoment.
     */
    protected final TElCertificateRevocationList findMatchingCRL(TElX509Certificate Certificate, TElDistributionPoint DistributionPoint, TElCustomCRLStorage Storage, Date ValidityMoment) {
        TElCertificateRevocationList result = null;
        int i = 0;
        int j = 0;
        boolean ExtnsOK = false;
        ArrayList TempStorage = null;
        TElCertificateRevocationList ACRL = null;
        // The scratch list belongs to this method and is freed in the finally, including on the
        // early return.
        TempStorage = new ArrayList();
        try {
            result = null;
            Storage.findMatchingCRLs(Certificate, DistributionPoint, TempStorage);

            // Example: candidates A, with nextUpdate T+1h, and B, with nextUpdate T+2h, where
            // neither covers the moment, end with B; a third candidate C that covers the moment
            // would be returned as soon as it is reached.
            int stop10 = TempStorage.getCount() - 1;
            i = 0;
            if (stop10 >= i) {
                i--;
                do  {
                    i++;
                    ACRL = ((TElCertificateRevocationList) TempStorage.getItem(i));
                    ExtnsOK = true;

                    int stop11 = ACRL.getExtensions().getOtherCount() - 1;
                    j = 0;
                    if (stop11 >= j) {
                        j--;
                        do  {
                            j++;
                            // Only critical other extensions disqualify a CRL; non-critical ones
                            // are ignored.
                            if (ACRL.getExtensions().getOtherExtension(j).getCritical()) {
                                ExtnsOK = false;
                                break;
                            }
                        } while(!(stop11 <= j));
                    }

                    if (ExtnsOK) {
                        if (result != null) {
                            // select the CRL with later validity period
                            if (ACRL.getThisUpdate().compareTo(ValidityMoment) <= 0 && ACRL.getNextUpdate().compareTo(ValidityMoment) >= 0) {
                                // The first candidate is never tested for covering the moment;
                                // only later candidates can win outright this way.
                                result = ACRL;
                                return result;
                            }

                            // Otherwise the CRL that stays current longer is preferred.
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
            Object[] tempVar = new Object[1];
            tempVar[0] = TempStorage;
            SBUtils.freeAndNil(tempVar);
            TempStorage = (ArrayList) tempVar[0];
        }
        return result;
    }

    /**
     * Trust here means the exact certificate, compared with equals, sits in one of the trusted
     * storages or, when system storages are used and system trust isn't ignored, in the Android
     * storage. Issuer links are not followed; trust across a chain comes from findCA marking
     * candidates as trusted.
     */
    protected final boolean checkIfTrusted(TElX509Certificate Certificate) {
        boolean result = false;
        int SearchResult = 0;
        int i = 0;

        result = false;

        // check first if the certificate is in the trusted list
        int stop12 = FTrustedCertificates.getCount() - 1;
        // The trusted storages are searched in the order they were added; the first hit returns
        // true.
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
            // FAndroidStorage stays null until initializeAndroidStorages succeeds, so before the
            // first validate call, or after a failed load, only the caller's trusted storages
            // count.
            SearchResult = findCertificateInStorage(Certificate, FAndroidStorage);
            if (SearchResult > -1) {
                result = true;
                return result;
            }
        }

        return result;
    }



    /**
     * Set by validate and validateForSSL so that findSignerCertificate and findCA ask the cache
     * for verdicts near the top-level moment, even while a nested signer check runs at a CRL's or
     * OCSP response's own time.
     */
    protected Date FCurrentValidityMoment;
    /**
     * When true, internalValidate first asks isCertificateInCache and then stores each
     * certificate's verdict with addCertificateToCache after the after-processing event.
     */
    protected boolean FCacheValidationResults;
    /**
     * Pool of CRL retrievers handed back by retrieveCRLs; getCRLRetriever takes from it before
     * asking FCRLManager, and deleteCRLRetrievers frees whatever is left.
     */
    protected ArrayList FCRLRetrievers;
    /**
     * Pool of OCSP clients handed back by performOCSPCheck and drawn on by getOCSPClient before
     * FOCSPClientManager is asked.
     */
    protected ArrayList FOCSPClients;
    /**
     * Pool handed back by findCA after trying an Authority Information Access location.
     */
    protected ArrayList FCertificateRetrievers; //of TElCustomCertificateRetriever
    /**
     * Certificates imported from the chains attached to validated certificates. They are cleared
     * at the start of each top-level run, are searched by findCA and findSignerCertificate, and
     * never make a candidate trusted.
     */
    protected TElMemoryCertStorage FChainCertificates;
    /**
     * CA certificates downloaded through Authority Information Access or supplied by the CA-needed
     * event. validate does not clear this storage, so these certificates remain candidates for
     * later runs of this instance.
     */
    protected TElMemoryCertStorage FCachedCACertificates;
    /**
     * Caller storages whose certificates count as trusted, each listed once by
     * addTrustedCertificates.
     */
    protected ArrayList FTrustedCertificates;
    /**
     * Caller storages of blocked certificates; a processed certificate found in any of them by
     * equals is marked invalid with reason bit 2048.
     */
    protected ArrayList FBlockedCertificates;
    /**
     * Caller storages searched for CA and signer candidates after the trusted and system storages;
     * matches from them are never trusted.
     */
    protected ArrayList FKnownCertificates;
    /**
     * CRL storages consulted by retrieveCRLs after the shared CRL cache and before any download.
     */
    protected ArrayList FKnownCRLs;
    /**
     * Response copies made by addKnownOCSPResponses; performOCSPCheck tries them through
     * findMatchingOCSP before contacting any responder.
     */
    protected ArrayList FKnownOCSPResponses;
    /**
     * The certificates, CRLs and OCSP responses the latest run consulted, exposed through
     * getUsedCertificates, getUsedCRLs and getUsedOCSPResponses.
     */
    protected TElMemoryCertStorage FUsedCertificates;
    protected TElMemoryCRLStorage FUsedCRLs;
    protected ArrayList FUsedOCSPResponses;
    /**
     * Read-only view of the Android key store, built lazily by initializeAndroidStorages; it is
     * null until that succeeds.
     */
    protected TElJavaCertStorage FAndroidStorage;
    /**
     * The Context constructor sets this to true only on platform API level 18 or later.
     */
    protected boolean FUseSystemStorages;
    /**
     * When true, the Android storage can still supply CA and signer candidates, but it never marks
     * them trusted.
     */
    protected boolean FIgnoreSystemTrust;

    /**
     * Shared managers obtained in the constructor with AddRef calls that Destroy balances with
     * Release calls. They supply retrievers and clients when the pools have none, and FCRLManager
     * also holds the shared CRL cache.
     */
    protected TElCRLManager FCRLManager;
    protected TElOCSPClientManager FOCSPClientManager;
    protected TElCertificateRetrieverManager FCertRetrieverManager;
    /**
     * Both revocation switches default to true; internalValidate reads them through getCheckOCSP
     * and getCheckCRL.
     */
    protected boolean FCheckOCSP;
    protected boolean FCheckCRL;
    /**
     * Event holders. Each trigger method invokes its holder only when method.code is set, so an
     * unset event leaves every value unchanged.
     */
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
    /**
     * When false, a certificate already found invalid or blocked is not examined further, and no
     * revocation check runs for it.
     */
    protected boolean FValidateInvalidCertificates;
    /**
     * Whether a trusted certificate's own validity period is still checked; the default is true.
     */
    protected boolean FCheckValidityPeriodForTrusted;
    protected boolean FIgnoreCAKeyUsage;
    protected boolean FIgnoreRevocationKeyUsage;
    protected boolean FIgnoreSSLKeyUsage;
    /**
     * Loosens findMatchingOCSP: a signer issued by someone other than the CA, or one with several
     * extended key usages, is still accepted when it allows OCSP signing.
     */
    protected boolean FIgnoreBadOCSPChains;
    protected boolean FIgnoreCABasicConstraints;
    protected boolean FIgnoreCANameConstraints;
    /**
     * Mandatory CRL checking turns CRL retrieval or validation failures into cvInvalid, and
     * retrieveCRLs then throws when a listed distribution point yields nothing.
     */
    protected boolean FMandatoryCRLCheck;
    /**
     * Mandatory OCSP checking turns a failure to get a usable OCSP answer into cvInvalid.
     */
    protected boolean FMandatoryOCSPCheck;
    /**
     * Applies only when neither individual check is mandatory: a revocation source that exists but
     * failed then makes the pair invalid.
     */
    protected boolean FMandatoryRevocationCheck;
    /**
     * When false, an explicitly trusted certificate ends chain building at itself.
     */
    protected boolean FForceCompleteChainValidationForTrusted;
    /**
     * Runs revocation checks for self-signed certificates as well; the default is true.
     */
    protected boolean FForceRevocationCheckForRoot;
    /**
     * Makes the three get lookup methods return null, so no certificate, CRL or OCSP download is
     * attempted.
     */
    protected boolean FOfflineMode;
    /**
     * Tolerance in seconds that findMatchingOCSP applies around thisUpdate; the default is 60.
     */
    protected int FRevocationMomentGracePeriod;
    /**
     * When true, a self-signed certificate with a correct signature is reported as cvOk instead of
     * cvSelfSigned.
     */
    protected boolean FImplicitlyTrustSelfSignedCertificates;
    /**
     * When true, a downloaded OCSP reply is parsed from the raw reply bytes with load instead of
     * copied from the client's parsed response.
     */
    protected boolean FPromoteLongOCSPResponses;
	/**
     * Objects on the current validation stack.
     */
    protected ArrayList FValidationStack;

    /**
     * Ordinal 1 checks OCSP then CRL, 0 checks CRL then OCSP, and 2 runs both, as
     * internalValidate's log entries state.
     */
    protected TSBX509RevocationCheckPreference FRevocationCheckPreference;
    /**
     * When true, retrieveCRLs adds an implicit distribution point built from the issuer names, and
     * CRLs are then always expected.
     */
    protected boolean FLookupCRLByNameIfDPNotPresent;
    /**
     * When true, validateForSSL skips the subject common name whenever a subject alternative name
     * extension is present.
     */
    protected boolean FSkipSubjectNameIfAltNameExists;

    /**
     * Caller-set logger; getDefaultLogger uses FInternalLogger while this is null.
     */
    protected TElX509CertificateValidatorLogger FLogger;
    protected TElX509CertificateValidatorLogger FInternalLogger;

	/**
     * Strategy used to combine the validation results of cross-certified CAs.
     */
    protected TSBX509CrossCertificationValidationStrategy FCrossCertificationValidationStrategy;
    /**
     * Milliseconds a cached verdict stays reusable after its validation time; the default of
     * 300000 is five minutes.
     */
    protected int FCacheValidityTime;
    /**
     * Android context passed to TElJavaCertStorage when the system storage is built.
     */
    protected Context FCtx;
	
	/**
	 * Marks the certificate invalid when the moment lies outside its validity period, ORing bit 4
	 * when it isn't valid yet and bit 8 when it has expired; in range, both outputs stay
	 * untouched. Dates compare as the day numbers returned by dateTimeToOADate. Both bounds pass:
	 * a moment equal to getValidFrom or getValidTo is accepted.
	 */
	protected final void checkValidityPeriod(TElX509Certificate Certificate, Date ValidityMoment, TSBCertificateValidity[] Validity, int[] Reason) {
        double vm = 0.0;
        vm = SBUtils.dateTimeToOADate(ValidityMoment);
        // A moment whose day number is 0 is replaced by the current UTC time, so an unset moment
        // is checked against now.
        if (0d == vm)
            vm = SBUtils.dateTimeToOADate(SBUtils.utcNow());            
        if (SBUtils.dateTimeToOADate(Certificate.getValidFrom()) > vm) {
            // not yet valid
            Reason[0] |= 4;
            Validity[0] = TSBCertificateValidity.cvInvalid;
        }
        if (SBUtils.dateTimeToOADate(Certificate.getValidTo()) < vm) {
            // expired
            Reason[0] |= 8;
            Validity[0] = TSBCertificateValidity.cvInvalid;
        }
    }

	
	/**
	 * Finds the certificate that signed a CRL by the CRL issuer name and, when given, its key
	 * identifier, and reports through Trusted whether the source vouches for it. Sources are tried
	 * in a fixed order and the first hit returns: AdditionalCertificates, then the shared cache,
	 * chain certificates, trusted storages, the Android storage and known storages. Null comes
	 * back when nothing matches.
	 */
	protected final TElX509Certificate findSignerCertificate(TElCustomCertStorage AdditionalCertificates, TElRelativeDistinguishedName Signer, byte[] SignerKeyIdentifier, TSBBoolean Trusted) {
		TElX509Certificate result = null;
		int SearchResult = 0;
		int i = 0;
		TElCertificateLookup Lookup = null;
		TElMemoryCertStorage Cache = null;
		TElX509CachedCertificate Cert = null;
		TElX509CertificateValidationResult Res = null;

		result = null;
		// Trusted is cleared first, so a caller sees false on the null return and on every hit
		// whose source doesn't vouch.
		TSBBoolean.assign(false).fpcDeepCopy(Trusted);
		Lookup = new TElCertificateLookup(null);
		try {
			Lookup.getSubjectRDN().assign(Signer);
			// match on the subject name
			Lookup.setCriteria(2);
			Lookup.setOptions((short)(1));
			// A null or empty key identifier leaves the lookup on the subject name alone.
			if ((SignerKeyIdentifier != null ? SignerKeyIdentifier.length : 0) > 0) {
				// and on the subject key identifier as well
				Lookup.setSubjectKeyIdentifier(SignerKeyIdentifier);
				Lookup.setCriteria(Lookup.getCriteria() | 0x80);
				Lookup.setOptions((short)(Lookup.getOptions() | 2));
			}
			// A hit in the caller's certificates returns at once with Trusted still false, before
			// the cache is consulted.
			if (AdditionalCertificates != null) {
				SearchResult = AdditionalCertificates.findFirst(Lookup);
			} else {
				SearchResult = -1;
			}
			if (SearchResult != -1) {
				result = AdditionalCertificates.getCertificate(SearchResult);
				return result;
			}
			// The cache is shared by every validator, so it is read under its read lock.
			Cache = SBCertValidator.getCertificateCache();
			Cache.beginRead();
			try {
				SearchResult = Cache.findFirst(Lookup);
				if (SearchResult != -1) {
					Cert = (TElX509CachedCertificate)(Cache.getCertificate(SearchResult));
					// A cached certificate qualifies only with a result near the top-level moment
					// whose validity ordinal and reason are both 0.
					Res = Cert.findResultByValidityMoment(FCurrentValidityMoment, FCacheValidityTime);
					if ((Res != null) && (Res.getValidity().fpcOrdinal() == 0) && (Res.getReason() == 0)) {
						result = Cache.getCertificate(SearchResult);
						TSBBoolean.assign(true).fpcDeepCopy(Trusted);
						return result;
					}
				}
			} finally {
				Cache.endRead();
			}

			// The search order sets the trust outcome: a cache hit or a trusted storage yields
			// Trusted, the system storage yields it unless FIgnoreSystemTrust, and chain
			// certificates and known storages never do.
			SearchResult = FChainCertificates.findFirst(Lookup);
			if (SearchResult != -1) {
				result = FChainCertificates.getCertificate(SearchResult);
				TSBBoolean.assign(false).fpcDeepCopy(Trusted);
				return result;
			}
			for (i = 0; i <= FTrustedCertificates.getCount() - 1; i++) {
				SearchResult = ((TElCustomCertStorage)FTrustedCertificates.getItem(i)).findFirst(Lookup);
				if (SearchResult != -1) {
					result = ((TElCustomCertStorage)FTrustedCertificates.getItem(i)).getCertificate(SearchResult);
					TSBBoolean.assign(true).fpcDeepCopy(Trusted);
					return result;
				}
			}
			if (FUseSystemStorages && (FAndroidStorage != null)) {
				SearchResult = FAndroidStorage.findFirst(Lookup);
				if (SearchResult != -1) {
					result = FAndroidStorage.getCertificate(SearchResult);
					// Do not trust system certificates if validator is configured to ignore them
					TSBBoolean.assign(!FIgnoreSystemTrust).fpcDeepCopy(Trusted);
					return result;
				}
			}
			for (i = 0; i <= FKnownCertificates.getCount() - 1; i++) {
				SearchResult = ((TElCustomCertStorage)FKnownCertificates.getItem(i)).findFirst(Lookup);
				if (SearchResult != -1) {
					result = ((TElCustomCertStorage)FKnownCertificates.getItem(i)).getCertificate(SearchResult);
					return result;
				}
			}
		} finally { 
			// The lookup object is freed on every return path.
			Object[] os = new Object[1];
			os[0] = Lookup;
			SBUtils.freeAndNil(os);
			Lookup = (TElCertificateLookup) os[0];
		}
		return result;
	}
	
	/**
	 * Single-answer wrapper over the list-building findCA. It returns the first candidate marked
	 * trusted, otherwise the first candidate found, or null when there are none. Example:
	 * candidates untrusted A then trusted B give B; untrusted A then untrusted C give A.
	 */
	protected final TElX509Certificate findCA(TElCustomCertStorage AdditionalCertificates, TElX509Certificate Certificate, TSBBoolean Trusted) {
		TElX509Certificate result = null;
		TElX509CACertificateList List = null;
		int I = 0;        
		TSBBoolean.assign(false).fpcDeepCopy(Trusted);
		result = null;
		List = new TElX509CACertificateList();
		try {
			findCA(AdditionalCertificates, Certificate, List);
			// The scratch list is freed in the finally, so only the chosen certificate reference
			// leaves this method.
			if (List.getCount() > 0) {
				for (I = 0; I <= List.getCount() - 1; I++) {
					if (List.getEntries(I).getTrusted()) {
						result = List.getEntries(I).getCertificate();
						break;
					}
				}
				if (result == null)
					result = List.getEntries(0).getCertificate();
			}
		} finally {
			Object[] os = new Object[1];
			os[0] = List;
			SBUtils.freeAndNil(os);
			List = (TElX509CACertificateList) os[0];
		}
		return result;
	}
	
	/**
	 * Adds every certificate of a plain list to the CA list with one trust flag.
	 */
	public static final void copyCertificates(TSBCertValidatorFindCAVars parentFp, final ArrayList Src, final TElX509CACertificateList Dest, boolean Trusted) {
		int I = 0;
		for (I = 0; I <= Src.getCount() - 1; I++) 
			Dest.add((TElX509Certificate)(Src.getItem(I)), Trusted, true);
	}
	
	/**
	 * Collects CA candidates for Certificate into Res. Local sources are tried in order:
	 * AdditionalCertificates, issuers in the shared cache with a recent clean verdict, chain
	 * certificates, trusted storages (marked trusted), known storages, downloaded CAs, then the
	 * Android storage. With strategy 3 the search stops after the first source that yields
	 * anything; otherwise all local sources are merged. Only when no local source yields a
	 * candidate are the certificate's CA-issuer locations tried online.
	 */
	protected final void findCA(TElCustomCertStorage AdditionalCertificates, TElX509Certificate Certificate, TElX509CACertificateList Res) {
		TSBCertValidatorFindCAVars parentFp = new TSBCertValidatorFindCAVars();
		String CurrentLocation = "";
		int SearchResult = 0;
		int I = 0;
		int K = 0;
		int AIACount = 0;
		TElAccessDescription AccessDescription = null;
		TElGeneralName GeneralName = null;
		TElCustomCertificateRetriever IntCertificateRetriever = null;
		TElCustomCertificateRetriever CurrentCertificateRetriever = null;
		TElRDNConverter RDNConverter = null;
		TElMemoryCertStorage Cache = null;
		TElX509CertificateValidationResult ValRes = null;
		TElX509CachedCertificate Cert = null;
		ArrayList TmpList = null;
		ArrayList TmpListTrusted = null;
		ArrayList TmpListInner = null;
		TElX509Certificate DLCert = null;
		boolean Found = false;
		parentFp.Res = Res;
		parentFp.Certificate = Certificate;
		// Res is cleared on entry, so internalValidate can reuse one CACerts list for every
		// certificate.
		parentFp.Res.clear();
		getDefaultLogger().addLogEntry("Looking for CAs for the certificate (" + SBCertValidator.getCertIdentifierForLogger(parentFp.Certificate) + ")");
		TmpList = new ArrayList();
		try {
			// Caller certificates come first, so under strategy 3 they win over every other
			// source.
			addCACertificates(parentFp, AdditionalCertificates, false);
			// strategy 3: stop as soon as any CA has been found
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			Cache = SBCertValidator.getCertificateCache();
			Cache.beginRead();
			try {
				Cache.getIssuerCertificates(parentFp.Certificate, TmpList, true);
				for (I = 0; I <= TmpList.getCount() - 1; I++) {
					Cert = (TElX509CachedCertificate)(TmpList.getItem(I));
					// Only cached issuers whose result near FCurrentValidityMoment has validity
					// ordinal 0 and reason 0 are added; stale or failed verdicts don't supply
					// candidates.
					ValRes = Cert.findResultByValidityMoment(FCurrentValidityMoment, FCacheValidityTime);
					if ((ValRes != null) && (ValRes.getValidity().fpcOrdinal() == 0) && (ValRes.getReason() == 0))
						parentFp.Res.add(Cert, false, true);
				}
			} finally {
				Cache.endRead();
			}
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			addCACertificates(parentFp, FChainCertificates, false);
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			for (I = 0; I <= FTrustedCertificates.getCount() - 1; I++)
				addCACertificates(parentFp, (TElCustomCertStorage)(FTrustedCertificates.getItem(I)), true);
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			for (I = 0; I <= FKnownCertificates.getCount() - 1; I++)
				addCACertificates(parentFp, (TElCustomCertStorage)(FKnownCertificates.getItem(I)), false);
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			addCACertificates(parentFp, FCachedCACertificates, false);
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			// No null check is needed for FAndroidStorage, because addCACertificates skips a null
			// storage.
			if (FUseSystemStorages)
				addCACertificates(parentFp, FAndroidStorage, !FIgnoreSystemTrust);
			if ((FCrossCertificationValidationStrategy.fpcOrdinal() == 3) && (parentFp.Res.getCount() > 0))
				return;
			// Downloading is only a fallback: any local candidate, under any strategy, prevents
			// it.
			if (parentFp.Res.getCount() > 0)
				return;
			getDefaultLogger().addLogEntry("Failed to find any CA certificates locally, checking for its availability online");
			// authority information access extension present
			if ((parentFp.Certificate.getExtensions().getIncluded() & 0x2000) == 8192) {
				// Each access description is examined in turn.
				AIACount = parentFp.Certificate.getExtensions().getAuthorityInformationAccess().getCount();
				if (AIACount > 0) {
					for (K = 0; K <= AIACount - 1; K++) {
						AccessDescription = parentFp.Certificate.getExtensions().getAuthorityInformationAccess().getAccessDescription(K);
						// Only CA-issuer entries are used here; OCSP entries in the same extension
						// are left to performOCSPCheck.
						if (SBUtils.compareContent(AccessDescription.getAccessMethod(), TByteArrayConst.assign_2(SBConstants.SB_OID_ACCESS_METHOD_CAISSUER))) {
							GeneralName = AccessDescription.getAccessLocation();
							if (GeneralName != null) {
								// A directory name becomes a comma-separated DN string and a URI
								// is used as given; any other name type gives an empty location,
								// which is logged and then skipped.
								switch (GeneralName.getNameType().fpcOrdinal()) {
								case 2:
									// directory name
									RDNConverter = new TElRDNConverter();
									try {
										RDNConverter.setSeparator(",");
										RDNConverter.setInsertSeparatorPrefix(false);
										CurrentLocation = RDNConverter.saveToDNString(GeneralName.getDirectoryName());
									} finally {
										Object[] os = new Object[1];
										os[0] = RDNConverter;
										SBUtils.freeAndNil(os);
										RDNConverter = (TElRDNConverter) os[0];
									}
									break;
								case 4:
									// URI
									CurrentLocation = GeneralName.getUniformResourceIdentifier();
									break;
								default:
									CurrentLocation = "";
								}
								getDefaultLogger().addLogEntry("Online CA distribution point found: " + CurrentLocation);
								if ((CurrentLocation != null ? CurrentLocation.length() : 0) != 0) {
									DLCert = null;
									// The retriever is borrowed from the pool or the manager. The
									// finally below returns it to FCertificateRetrievers even when
									// the event substitutes another object or the download throws.
									// An object supplied by the event is not added to the pool.
									IntCertificateRetriever = getCertificateRetriever(GeneralName.getNameType(), CurrentLocation);
									try {
										CurrentCertificateRetriever = IntCertificateRetriever;
										{
											// evaluate out parameters in a place
											TElCustomCertificateRetriever[] retrievers = new TElCustomCertificateRetriever[1];
											retrievers[0] = CurrentCertificateRetriever;
											// The handler may replace the retriever, or return
											// null to skip this location.
											triggerBeforeCertificateRetrieverUse(parentFp.Certificate, GeneralName.getNameType(), CurrentLocation, retrievers);
											CurrentCertificateRetriever = retrievers[0];
										}
										if (CurrentCertificateRetriever == null) {
											getDefaultLogger().addLogEntry("Could not find a proper retriever for location type, CA certificate can't be retrieved");
											// continue inside the try still runs the finally, so
											// the borrowed retriever is back in the pool before
											// the next location is tried.
											continue;
										}
										getDefaultLogger().addLogEntry("Retrieving CA certificate from " + CurrentLocation);
										try {
											DLCert = CurrentCertificateRetriever.retrieveCertificate(parentFp.Certificate, GeneralName.getNameType(), CurrentLocation);
											if (DLCert != null) {
												getDefaultLogger().addLogEntry("CA certificate retrieved successfully");
												// The download is kept in FCachedCACertificates, so
												// later certificates in this run and in future runs
												// find it locally.
												FCachedCACertificates.add(DLCert, false);
												parentFp.Res.add(DLCert, false, true);
											}
										} catch (Exception E) {
											getDefaultLogger().addLogEntry("Failed to retrieve CA certificate due to exception: " + E.getMessage());
											// defaultExceptionHandler decides whether the
											// exception propagates; when it returns false the
											// failure is only logged and the next location is
											// tried.
											if (SBUtils.defaultExceptionHandler(E))
												throw E;
										}
									} finally {
										if (IntCertificateRetriever != null)
											FCertificateRetrievers.add_2(IntCertificateRetriever);
									}
									if (DLCert != null) {
										getDefaultLogger().addLogEntry("CA certificate (" + SBCertValidator.getCertIdentifierForLogger(DLCert) + ") retrieved successfully from the distribution point " + CurrentLocation);
										triggerCACertificateRetrieved(parentFp.Certificate, GeneralName.getNameType(), CurrentLocation, DLCert);
										// The first successful download ends the loop; the
										// remaining CA-issuer locations are not contacted.
										break;
									}
								}
							}
						}
					}
				}
			}
		} finally {
			Object[] os = new Object[1];
			os[0] = TmpList;
			SBUtils.freeAndNil(os);
			TmpList = (ArrayList) os[0];
		}
	}

    /**
     * Appends each certificate in Storage that isIssuerCertificate accepts as an issuer of
     * frame.Certificate, tagged with the given trust flag. A null storage is skipped. A
     * self-signed subject gets no candidates, so findCA returns an empty list for it.
     */
    public static final void addCACertificates(TSBCertValidatorFindCAVars frame, TElCustomCertStorage Storage, boolean Trusted) {
        int index = 0;
        if (Storage != null)
            if (!frame.Certificate.getSelfSigned())
                for (index = 0; index <= Storage.getCount() - 1; index++)
                    if (SBCustomCertStorage.isIssuerCertificate(frame.Certificate, Storage.getCertificate(index), true))
                        frame.Res.add(Storage.getCertificate(index), Trusted, true);
    }

    /**
     * Linear scan with equals that returns the first matching index, or -1 when nothing matches,
     * including for an empty storage.
     */
    protected final int findCertificateInStorage(TElX509Certificate Certificate, TElCustomCertStorage Storage) {
        int result = 0;
        int i = 0;
        result = -1;
        for (i = 0; i <= Storage.getCount() - 1; i++)
            if (Certificate.equals(Storage.getCertificate(i))) {
                result = i;
                break;
            }
        return result;
    }

    /**
     * Same scan over the storage's certificate list, holding its read lock for the whole loop so
     * the count read before the loop stays in step with the list.
     */
    protected final int findCertificateInCache(TElX509Certificate Certificate, TElMemoryCertStorage Storage) {
        int result = 0;
        int Count = 0;
        int i = 0;
        result = -1;
        Storage.beginRead();
        try {
            Count = Storage.getCount();
            for (i = 0; i <= Count - 1; i++)
                if (Certificate.equals((TElX509Certificate) Storage.getCertificateList().getItem(i))) {
                    result = i;
                    break;
                }
        } finally {
            Storage.endRead();
        }
        return result;
    }

    /**
     * A certificate counts as blocked when any blocked storage holds an equal certificate; the
     * first hit ends the scan.
     */
    protected final boolean certificateIsBlocked(TElX509Certificate Certificate) {
        boolean result = false;
        int i = 0;
        result = false;
        for (i = 0; i <= FBlockedCertificates.getCount() - 1; i++)
            if (findCertificateInStorage(Certificate, (TElCustomCertStorage) FBlockedCertificates.getItem(i)) != -1) {
                result = true;
                break;
            }
        return result;
    }

    /**
     * Applies one OCSP response to Certificate; Found reports whether it gave a definite status.
     * Without an entry for the certificate, Validity and Reason stay untouched. With one, the
     * response is recorded as used and checked with validateOCSP, where failure sets cvInvalid and
     * bit 256. A revoked status at or before the moment then sets cvInvalid and bit 2. The begin
     * and end log calls always pair up through the finally.
     */
    protected final void checkOCSPResponse(TElOCSPResponse Response, TElCustomCertStorage AdditionalCertificates, TElX509Certificate Certificate, TElX509Certificate CACertificate, Date ValidityMoment, TSBBoolean Found, TSBCertificateValidity[] Validity, int[] Reason) {
        TElOCSPSingleResponse SingleResponse = null;
        int index = 0;
        getDefaultLogger().ocspValidationBegin(Response, ValidityMoment);
        try {
            // findResponse matches on both the certificate and its CA, so a response about another
            // issuer's certificate with the same serial is not picked up.
            index = Response.findResponse(Certificate, CACertificate);
            TSBBoolean.assign(index != -1).fpcDeepCopy(Found);
            if (!TSBBoolean.assign(Found))
                getDefaultLogger().addLogEntry("OCSP entry not found for the certificate being checked");
            else {
                getDefaultLogger().addLogEntry("OCSP response contains a status for the certificate being checked");
                addUsedOCSPResponse(Response);
                if (!validateOCSP(AdditionalCertificates, Certificate, CACertificate, Response, ValidityMoment, Reason)) {
                    getDefaultLogger().addLogEntry("OCSP response validation failed");
                    triggerOCSPError(Certificate, "", null, 2001);
                    Validity[0] = TSBCertificateValidity.cvInvalid;
                    Reason[0] = (Reason[0] | 256);
                } else
                    getDefaultLogger().addLogEntry("OCSP response validated");
                // The status is still read after a failed signer check, so a response that fails
                // validation can add the revoked bit as well.
                SingleResponse = Response.getResponse(index);
                // certificate status: 1 = revoked, 2 = unknown
                if (SingleResponse.getCertStatus() == 1) {
                    // An empty moment counts any revocation. Otherwise a later revocation is
                    // ignored, so a certificate revoked at T+1h still passes for a moment T.
                    if ((SBUtils.isEmptyDateTime(ValidityMoment)) || (SingleResponse.getRevocationTime().compareTo(ValidityMoment) <= 0)) {
                        getDefaultLogger().addLogEntry("As per the OCSP response, the certificate is revoked");
                        triggerOCSPError(Certificate, "", null, 2005);
                        Validity[0] = TSBCertificateValidity.cvInvalid;
                        Reason[0] = (Reason[0] | 2);
                    }
                } else if (SingleResponse.getCertStatus() == 2) {
                    // An unknown status resets Found to false without touching Validity, so
                    // callers treat it as no answer and apply their own fallback.
                    getDefaultLogger().addLogEntry("As per the OCSP response, the status of the certificate is unknown");
                    TSBBoolean.assign(false).fpcDeepCopy(Found);
                }
            }
        } finally {
            getDefaultLogger().ocspValidationEnd(Response, TSBBoolean.assign(Found), Validity[0], Reason[0]);
        }
    }

    /**
     * Runs the OCSP side of revocation checking. A matching stored response from
     * FKnownOCSPResponses is tried first; if it gives no definite status, each OCSP responder in
     * the Authority Information Access extension is asked in turn with a borrowed client.
     * OcspExistsForCert tells internalValidate whether any OCSP source existed, which decides the
     * CRL fallback and the mandatory-revocation rule. Failing to get a usable answer sets bit 256
     * and, with mandatory OCSP checking, cvInvalid.
     */
    protected final void performOCSPCheck(TElCustomCertStorage AdditionalCertificates, TElX509Certificate Certificate, TElX509Certificate CACertificate, Date ValidityMoment, TSBCertificateValidity[] Validity, int[] Reason, TSBBoolean OcspExistsForCert) {
        TSBBoolean Found = new TSBBoolean();
        String OCSPLocation = "";
        byte[] Reply = new byte[0];
        TElOCSPClient IntOCSPClient = null;
        TElOCSPClient CurrentOCSPClient = null;
        int RequestResult = 0;
        int descIndex = 0;
        TElAccessDescription AccessDescription = null;
        boolean OCSPGot = false;
        short ServerResult = 0;
        TElMemoryCertStorage Stg = null;
        TElMemoryCertStorage CAStg = null;
        TElOCSPResponse Response = null;
        TElOCSPServerResultWithReply ServerReply = null;
        getDefaultLogger().certificateOCSPRevocationCheckBegin(Certificate, ValidityMoment);
        try {
            // The out flag is cleared first, so a certificate with no stored response and no OCSP
            // entry reports that no OCSP source exists.
            TSBBoolean.assign(false).fpcDeepCopy(OcspExistsForCert);
            CurrentOCSPClient = null;
            TSBBoolean.assign(false).fpcDeepCopy(Found);
            OCSPGot = false;
            ServerResult = 0;
            Reply = SBUtils.emptyArray();
            try {
                // A stored response counts as an OCSP source even when it turns out not to cover
                // the certificate.
                Response = findMatchingOCSP(Certificate, CACertificate, FKnownOCSPResponses, ValidityMoment);
                if (Response != null) {
                    getDefaultLogger().addLogEntry("Matching OCSP response found in local storage");
                    checkOCSPResponse(Response, AdditionalCertificates, Certificate, CACertificate, ValidityMoment, Found, Validity, Reason);
                    TSBBoolean.assign(true).fpcDeepCopy(OcspExistsForCert);
                    triggerAfterOCSPResponseUse(Certificate, CACertificate, Response);
                    if (TSBBoolean.not(Found)) {
                        getDefaultLogger().addLogEntry("...but it is not suitable for current validation");
                        // Dropping the reference sends control to the online branch; the stored
                        // response stays in FKnownOCSPResponses and is not freed.
                        Response = null;
                    }
                }
                if (Response == null) {
                    getDefaultLogger().addLogEntry("Getting OCSP status from online source(s), if they are specified in the certificate");
                    // All four guards are needed: the extensions or the access list may be null,
                    // and a present list counts only when its included bit is set and it has
                    // entries.
                    if ((Certificate.getExtensions() != null) && (Certificate.getExtensions().getAuthorityInformationAccess() != null) && ((Certificate.getExtensions().getIncluded() & 0x2000) != 0) && (Certificate.getExtensions().getAuthorityInformationAccess().getCount() > 0)) {
                        // OCSPGot starts true so that an Authority Information Access list with no
                        // OCSP entry raises no error and leaves Validity unchanged. Each OCSP
                        // entry resets it to false, and only a processed response that leaves
                        // Validity not invalid sets it back; one that also found the status ends
                        // the loop, so a later responder that fails cannot undo it.
                        OCSPGot = true;
                        // The access list is re-read on every pass, and a break or return can end
                        // the loop early.
                        for (descIndex = 0; descIndex <= Certificate.getExtensions().getAuthorityInformationAccess().getCount() - 1; descIndex++) {
                            AccessDescription = Certificate.getExtensions().getAuthorityInformationAccess().getAccessDescription(descIndex);
                            // Only OCSP access descriptions count; CA-issuer entries were handled
                            // by findCA.
                            if (SBUtils.compareContent(AccessDescription.getAccessMethod(), TByteArrayConst.assign_2(SBConstants.SB_OID_ACCESS_METHOD_OCSP))) {
                                TSBBoolean.assign(true).fpcDeepCopy(OcspExistsForCert);
                                OCSPGot = false;
                                OCSPLocation = AccessDescription.getAccessLocation().getUniformResourceIdentifier();
                                getDefaultLogger().addLogEntry("OCSP responder found: " + OCSPLocation);
                                // Borrowed client; the finally at the end of this entry returns it
                                // to FOCSPClients on every path.
                                IntOCSPClient = getOCSPClient(OCSPLocation);
                                try {
                                    CurrentOCSPClient = IntOCSPClient;
                                    {
                                        {
                                            TElOCSPClient[] tempCurrentOCSPClient = {CurrentOCSPClient};
                                            triggerBeforeOCSPClientUse(Certificate, CACertificate, OCSPLocation, tempCurrentOCSPClient);
                                            CurrentOCSPClient = tempCurrentOCSPClient[0];
                                        }
                                        // A null client after the event skips this responder with
                                        // error 2002 and leaves OCSPGot false, so unless a later
                                        // responder answers, the failure branch after the loop
                                        // applies.
                                        if (CurrentOCSPClient == null) {
                                            getDefaultLogger().addLogEntry("OCSP responder type disabled or not supported");
                                            triggerOCSPError(Certificate, OCSPLocation, CurrentOCSPClient, 2002);
                                        } else {
                                            getDefaultLogger().addLogEntry("Retrieving OCSP response from " + OCSPLocation);
                                            CurrentOCSPClient.setURL(OCSPLocation);
                                            Stg = new TElMemoryCertStorage();
                                            try {
                                                CAStg = new TElMemoryCertStorage();
                                                try {
                                                    // The client gets one-certificate storages for the
                                                    // subject and its CA. The finally blocks detach both
                                                    // before freeing them, so the pooled client keeps no
                                                    // reference to a freed storage.
                                                    Stg.add(Certificate, false);
                                                    CAStg.add(CACertificate, false);
                                                    CurrentOCSPClient.setCertStorage(Stg);
                                                    CurrentOCSPClient.setIssuerCertStorage(CAStg);
                                                    try {
                                                        ServerReply = new TElOCSPServerResultWithReply();
                                                        try {
                                                            // performRequest fills ServerReply; success needs
                                                            // both its return value and the server result to be
                                                            // 0.
                                                            RequestResult = CurrentOCSPClient.performRequest(ServerReply);
                                                            ServerResult = ServerReply.Result;
                                                            Reply = ServerReply.Reply;
                                                        } finally {
                                                            Object[] tempServerReply = {ServerReply};
                                                            SBUtils.freeAndNil(tempServerReply);
                                                            ServerReply = (TElOCSPServerResultWithReply) tempServerReply[0];
                                                        }
                                                    } catch (Exception e) {
                                                        // An exception the handler wants rethrown propagates
                                                        // before any logging; others are logged and pushed
                                                        // into the failure branch through a nonzero
                                                        // RequestResult.
                                                        if (SBUtils.defaultExceptionHandler(e))
                                                            throw e;
                                                        getDefaultLogger().addLogEntry("Failed to retrieve OCSP response: " + e.getMessage());
                                                        triggerOCSPError(Certificate, OCSPLocation, CurrentOCSPClient, 2003);
                                                        RequestResult = 79878;
                                                    }
                                                    if ((RequestResult != 0) || (ServerResult != 0)) {
                                                        getDefaultLogger().addLogEntry("Failed to retrieve OCSP response");
                                                        triggerOCSPError(Certificate, OCSPLocation, CurrentOCSPClient, 2003);
                                                    } else {
                                                        getDefaultLogger().addLogEntry("OCSP response received, checking the certificate against it");
                                                        Response = new TElOCSPResponse();
                                                        try {
                                                            // This response object is freed in the finally
                                                            // below, which is why addUsedOCSPResponse keeps its
                                                            // own copy.
                                                            if (!FPromoteLongOCSPResponses) {
                                                                Response.assign(CurrentOCSPClient.getResponse());
                                                            } else
                                                                Response.load(Reply, 0, Reply != null ? Reply.length : 0);
                                                            checkOCSPResponse(Response, AdditionalCertificates, Certificate, CACertificate, ValidityMoment, Found, Validity, Reason);
                                                            // A response that lacks the certificate or reports
                                                            // an unknown status counts as an OCSP problem: bit
                                                            // 256 is always set, and cvInvalid only under
                                                            // mandatory OCSP checking.
                                                            if (TSBBoolean.not(Found)) {
                                                                triggerOCSPError(Certificate, OCSPLocation, CurrentOCSPClient, 2004);
                                                                if (getMandatoryOCSPCheck())
                                                                    Validity[0] = TSBCertificateValidity.cvInvalid;
                                                                Reason[0] = (Reason[0] | 256);
                                                            }
                                                            triggerAfterOCSPResponseUse(Certificate, CACertificate, Response);
                                                            // an invalid result ends the whole check; a status found ends the loop, so a later responder that fails cannot undo it
                                                            if (Validity[0].fpcOrdinal() != 2) {
                                                                OCSPGot = true;
                                                                if (TSBBoolean.assign(Found))
                                                                    break;
                                                            } else
                                                                return;
                                                        } finally {
                                                            Object[] tempResponse = {Response};
                                                            SBUtils.freeAndNil(tempResponse);
                                                            Response = (TElOCSPResponse) tempResponse[0];
                                                        }
                                                    }
                                                } finally {
                                                    // Detaching before freeing keeps the pooled client
                                                    // from holding a freed storage.
                                                    CurrentOCSPClient.setIssuerCertStorage(null);
                                                    Object[] tempCAStg = {CAStg};
                                                    SBUtils.freeAndNil(tempCAStg);
                                                    CAStg = (TElMemoryCertStorage) tempCAStg[0];
                                                }
                                            } finally {
                                                CurrentOCSPClient.setCertStorage(null);
                                                Object[] tempStg = {Stg};
                                                SBUtils.freeAndNil(tempStg);
                                                Stg = (TElMemoryCertStorage) tempStg[0];
                                            }
                                        }
                                    }
                                } finally {
                                    // Every client obtained from getOCSPClient returns to the
                                    // pool, even after an exception or the early return for an
                                    // invalid result.
                                    if (IntOCSPClient != null)
                                        FOCSPClients.add_2(IntOCSPClient);
                                }
                            }
                        }
                        // Example: with three responders where the first errors and the second
                        // gives a definite good status, the loop breaks with OCSPGot true and
                        // nothing is flagged. If all three fail, bit 256 is set once here and
                        // error 2004 names the last location tried.
                        if (!OCSPGot) {
                            getDefaultLogger().addLogEntry("Failed to obtain an appropriate OCSP response from any of the sources");
                            triggerOCSPError(Certificate, OCSPLocation, CurrentOCSPClient, 2004);
                            Reason[0] = (Reason[0] | 256);
                            if (getMandatoryOCSPCheck())
                                Validity[0] = TSBCertificateValidity.cvInvalid;
                        }
                    }
                }
            } finally {
                // Reply is released on every path, including the early return.
                byte[][] tempReply = {Reply};
                SBUtils.releaseArray(tempReply);
                Reply = tempReply[0];
            }
        } finally {
            // The end log always runs, with the final validity, the reason and whether an OCSP
            // source existed.
            getDefaultLogger().certificateOCSPRevocationCheckEnd(Certificate, Validity[0], Reason[0], TSBBoolean.assign(OcspExistsForCert));
        }
    }

    /**
     * Runs the CRL side of revocation checking. It decides whether CRLs should exist, collects
     * them with retrieveCRLs into a temporary storage, validates each with validateCRL and looks
     * the certificate up in each valid one. A revocation dated no later than the moment sets
     * cvInvalid with bit 2 and returns. Retrieval or validation problems set bit 128 and, with
     * mandatory CRL checking, cvInvalid and an early return; without it the remaining CRLs are
     * still examined.
     */
    protected final void performCRLCheck(TElCustomCertStorage AdditionalCertificates, 
		TElX509Certificate Certificate, TElX509Certificate CACertificate,
		Date ValidityMoment, TSBCertificateValidity[] Validity, int[] Reason,
		TSBBoolean CrlExistsForCert)
	{
		String CRLFrom = "";
		TElCertificateRevocationList ACRL = null;
		TElRevocationItem RevocationItem = null;
		int idx = 0;

		boolean revoked = false;
		TElCustomCRLStorage TempStorage = null;

		getDefaultLogger().certificateCRLRevocationCheckBegin(Certificate, ValidityMoment);
		try
		{
			// Without implicit lookup, CRLs are expected only when an included CRL distribution
			// points extension is present. With it, CRLs are always expected, so an empty
			// retrieval counts as a failure.
			if (!FLookupCRLByNameIfDPNotPresent)
			{
				// 0x1000 marks the CRL distribution points extension as included
				TSBBoolean.assign(((Certificate.getExtensions() != null) && (Certificate.getExtensions().getCRLDistributionPoints() != null) && ((Certificate.getExtensions().getIncluded() & 0x1000) != 0))).fpcDeepCopy(CrlExistsForCert);
				if (!TSBBoolean.assign(CrlExistsForCert))
				{
					getDefaultLogger().addLogEntry("No CRLs are provided for the current certificate");
				}
				else
				{
					getDefaultLogger().addLogEntry("There does exist a CRL for the current certificate");
				}
			}
			else
			{
				getDefaultLogger().addLogEntry("We are configured to look for implicit DPs if no CRL distribution points are available");
				TSBBoolean.assign(true).fpcDeepCopy(CrlExistsForCert);
			}


			// Collected CRLs go into a temporary storage owned by this method and freed in the
			// finally, even on early returns.
			TempStorage = new TElMemoryCRLStorage();
			try
			{
				try 
				{
					// Collect the CRLs for the certificate into the temporary storage
					getDefaultLogger().addLogEntry("Retrieving CRLs...");

					// retrieveCRLs can OR bit 128 into the copy; writing it back keeps those
					// flags.
					int[] reasonCopy = new int[1];
					reasonCopy[0] = Reason[0];
					CRLFrom = retrieveCRLs(Certificate, CACertificate, TempStorage, ValidityMoment, reasonCopy);
					Reason[0] = reasonCopy[0];
				}
				catch (EElValidationFailedInternalError E)
				{
					// retrieveCRLs throws only under mandatory CRL checking, when a listed point
					// yielded nothing; CRLs it had already gathered are not examined.
					String buffer = "";
					String[] msgRef = new String[1];
					system.fpc_initialize_array_unicodestring(msgRef,0);
					msgRef[0] = buffer;
					system.fpc_unicodestr_concat(msgRef,"There was a problem with retrieving CRLs: ",E.getMessage());
					getDefaultLogger().addLogEntry(msgRef[0]);
					if (getMandatoryCRLCheck())
						Validity[0] = TSBCertificateValidity.cvInvalid;
					Reason[0] = Reason[0] | 0x80;
					return;
				}
				

			  // When no CRL was expected and none came back, nothing is flagged and the loop below
			  // does nothing.
			  if (TSBBoolean.and(CrlExistsForCert, TempStorage.getCount() == 0))
			  {
				  getDefaultLogger().addLogEntry("No CRLs have been successfully retrieved");
				  triggerCRLError(Certificate, CRLFrom, null, 1004);
				  Reason[0] = Reason[0] | 0x80;
				  if (getMandatoryCRLCheck())
				  {
					  Validity[0] = TSBCertificateValidity.cvInvalid;
					  return;
				  }
			  }
				String buffer = "";
				String[] messageRef = new String[1];
				system.fpc_initialize_array_unicodestring(messageRef,0);
				messageRef[0] = buffer;
				String[] parts = new String[3];
				system.fpc_initialize_array_unicodestring(parts,0);
				parts[0] = "Validating the CRLs we've downloaded (";
				parts[1] = SBStrUtils.intToStr(TempStorage.getCount());
				parts[2] = ")";
				system.fpc_unicodestr_concat_multi(messageRef,parts);
				getDefaultLogger().addLogEntry(messageRef[0]);
				
				// Each CRL is handled on its own: a failing one is skipped unless CRL checking is
				// mandatory, and the first revocation found ends the check.
				int lastCRLIndex = TempStorage.getCount() - 1;
				for (int crlIndex = 0; crlIndex <= lastCRLIndex; crlIndex++)
				{
					ACRL = TempStorage.getCRL(crlIndex);
					// Recorded before validation, so getUsedCRLs also lists CRLs that fail.
					addUsedCRL(ACRL);
					String buffer1 = "";
					String[] msgRef = new String[1];
					system.fpc_initialize_array_unicodestring(msgRef,0);
					msgRef[0] = buffer1;
					system.fpc_unicodestr_concat(msgRef,"Validating CRL #",SBStrUtils.intToStr(crlIndex + 1));
					getDefaultLogger().addLogEntry(msgRef[0]);
					
					boolean boolRef = false;
					int[] reasonCopy = new int[1];
					reasonCopy[0] = Reason[0];
					// validateCRL can call internalValidate for the CRL signer, which may run its
					// own CRL and OCSP checks; FValidationStack keeps that from looping.
					boolRef = validateCRL(AdditionalCertificates, ACRL, ValidityMoment, reasonCopy);
					Reason[0] = reasonCopy[0];
					
					if (!boolRef)
					{
						String buffer2 = "";
						String[] messageRef1 = new String[1];
						system.fpc_initialize_array_unicodestring(messageRef1,0);
						messageRef1[0] = buffer2;
						String[] parts1 = new String[3];
						system.fpc_initialize_array_unicodestring(parts1,0);
						parts1[0] = "CRL #";
						parts1[1] = SBStrUtils.intToStr(crlIndex + 1);
						parts1[2] = " failed validation";
						system.fpc_unicodestr_concat_multi(messageRef1,parts1);
						getDefaultLogger().addLogEntry(messageRef1[0]);
						triggerCRLError(Certificate, CRLFrom, null, 1001);
						Reason[0] = Reason[0] | 0x80;
						// Without mandatory checking, a failed CRL's entries are not used and the
						// next CRL is tried.
						if (getMandatoryCRLCheck())
						{
							Validity[0] = TSBCertificateValidity.cvInvalid;
							return;
						}
					}
					else
					{
						String buffer2 = "";
						String[] messageRef1 = new String[1];
						system.fpc_initialize_array_unicodestring(messageRef1,0);
						messageRef1[0] = buffer2;
						String[] parts1 = new String[3];
						system.fpc_initialize_array_unicodestring(parts1,0);
						parts1[0] = "CRL #";
						parts1[1] = SBStrUtils.intToStr(crlIndex + 1);
						parts1[2] = " validated successfully";
						system.fpc_unicodestr_concat_multi(messageRef1,parts1);
						getDefaultLogger().addLogEntry(messageRef1[0]);
						
						//
						//  Now check that our certificate is not in the list of
						//  revoked certificates
						//
						try 
						{
							// indexOf finds the certificate's entry in this CRL; -1 means it is
							// not listed.
							idx = ACRL.indexOf(Certificate);
							if (idx > -1)
							{
								RevocationItem = ACRL.getItems(idx);
								revoked = true;
								// With a reason code extension, the remove-from-CRL flag or a
								// reason value of 256 clears the revocation; without the
								// extension, a listed certificate counts as revoked.
								if ((RevocationItem.getExtensions().getIncluded() & 1) == 1)
								{
									// not to be removed from CRL? 
									if (!RevocationItem.getExtensions().getReasonCode().getRemoveFromCRL() && 
										(RevocationItem.getExtensions().getReasonCode().getReason() != 256))
										revoked = true;
									else
										revoked = false;
								}
								// the certificate is listed; check that the revocation date
								// is not later than the validity moment.
								if (revoked && (SBUtils.isEmptyDateTime(ValidityMoment) || 
									(RevocationItem.getRevocationDate().compareTo(ValidityMoment) <= 0)))
								{
									// Example: a certificate revoked at T+1h is accepted for a
									// moment T, while an empty moment counts any listed
									// revocation.
									getDefaultLogger().addLogEntry("Certificate is marked as revoked");
									triggerCRLError(Certificate, CRLFrom, null, 1005);
									Validity[0] = TSBCertificateValidity.cvInvalid;
									Reason[0] = Reason[0] | 2;
									
									// Returning here still runs triggerAfterCRLUse, frees the
									// temporary storage and writes the end log.
									return;
								}
							}
						}
						finally
						{
							// Fires for every CRL that passed validation, whether or not the
							// certificate was listed in it.
							triggerAfterCRLUse(Certificate, CACertificate, ACRL);
						}
					}
				}
			}
			finally
			{
				Object[] storageRef = new Object[1];
				storageRef[0] = TempStorage;
				SBUtils.freeAndNil(storageRef);
				TempStorage = (TElCustomCRLStorage)storageRef[0];
			}
		}
		finally
		{
			// The end log always runs, with the final validity, the reason and whether CRLs were
			// expected.
			getDefaultLogger().certificateCRLRevocationCheckEnd(Certificate, Validity[0], Reason[0], TSBBoolean.assign(CrlExistsForCert));
		}

	}

	/**
	 * Leaves Retriever[0] unchanged when no handler is set. The handler's return replaces it, and
	 * null skips the location. Unlike the CRL and OCSP variants, this handler is not given the
	 * current retriever.
	 */
	protected void triggerBeforeCertificateRetrieverUse(TElX509Certificate Certificate, TSBGeneralName NameType, String Location, TElCustomCertificateRetriever[] Retriever)
	{
		if (((TSBBeforeCertificateRetrieverUseEvent)FOnBeforeCertificateRetrieverUse).method.code != null)
		{
			Retriever[0] = ((TSBBeforeCertificateRetrieverUseEvent)FOnBeforeCertificateRetrieverUse).invoke(this, Certificate, NameType, Location);
		}

	}

	/**
	 * The handler receives the current retriever and returns the one to use; null makes
	 * retrieveCRLs report error 1002 and set bit 128.
	 */
	protected void triggerBeforeCRLRetrieverUse(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location, TElCustomCRLRetriever[] Retriever)
	{
		if (((TSBBeforeCRLRetrieverUseEvent)FOnBeforeCRLRetrieverUse).method.code != null)
		{
			Retriever[0] = ((TSBBeforeCRLRetrieverUseEvent)FOnBeforeCRLRetrieverUse).invoke(this, Certificate, CACertificate, NameType, Location, Retriever[0]);
		}

	}

	/**
	 * The handler receives the current client and returns the one to use; null makes
	 * performOCSPCheck skip the responder with error 2002.
	 */
	protected void triggerBeforeOCSPClientUse(TElX509Certificate Certificate, TElX509Certificate CACertificate, String OCSPLocation, TElOCSPClient[] Client)
	{
		if (((TSBBeforeOCSPClientUseEvent)FOnBeforeOCSPClientUse).method.code != null)
		{
			Client[0] = ((TSBBeforeOCSPClientUseEvent)FOnBeforeOCSPClientUse).invoke(this, Certificate, CACertificate, OCSPLocation, Client[0]);
		}
	}	

	/**
	 * Notification only: the handler receives the validity and reason by value, so nothing it does
	 * changes the run.
	 */
	protected void triggerBeforeProcessing(TElX509Certificate Certificate, TSBCertificateValidity Validity, int Reason)
	{
		if (((TSBBeforeCertificateProcessingEvent)FOnBeforeCertificateProcessing).method.code != null)
		{
			((TSBBeforeCertificateProcessingEvent)FOnBeforeCertificateProcessing).invoke(this, Certificate, Validity, Reason);
		}
	}

	/**
	 * Gives the handler a params object holding validity, reason and DoContinue, then copies its
	 * edits back. internalValidate stops the whole run when DoContinue comes back false, and
	 * caches whatever verdict the handler left.
	 */
	protected void triggerAfterProcessing(TElX509Certificate Certificate, TSBCertificateValidity[] Validity, int[] Reason, TSBBoolean DoContinue)
	{
		TElAfterCertificateProcessingEventParams Params = null;

		if (((TSBAfterCertificateProcessingEvent)FOnAfterCertificateProcessing).method.code != null)
		{
			Params = new TElAfterCertificateProcessingEventParams();
			try
			{
				Params.Validity = Validity[0];
				Params.Reason = Reason[0];
				Params.DoContinue = TSBBoolean.assign(DoContinue);
				((TSBAfterCertificateProcessingEvent)FOnAfterCertificateProcessing).invoke(this, Certificate, Params);
				Validity[0] = Params.Validity;
				Reason[0] = Params.Reason;
				TSBBoolean.assign(Params.DoContinue).fpcDeepCopy(DoContinue);
			}
			finally
			{
				Object[] paramsRef = new Object[1];
				paramsRef[0] = Params;
				SBUtils.freeAndNil(paramsRef);
				Params = (TElAfterCertificateProcessingEventParams)paramsRef[0];
			}
		}

	}

	/**
	 * Notification fired before each certificate and CA pair is checked; with a self-signed or
	 * missing CA, the CA argument is null here.
	 */
	protected void triggerBeforeValidation(TElX509Certificate Certificate, TElX509Certificate CACertificate)
	{
		if (((TSBBeforeCertificateValidationEvent)FOnBeforeCertificateValidation).method.code != null)
			((TSBBeforeCertificateValidationEvent)FOnBeforeCertificateValidation).invoke(this, Certificate, CACertificate);
	}

	/**
	 * Same round trip for one certificate and CA pair. Inside internalValidate, the returned
	 * DoContinue decides whether that CA goes on to the next tree level; the validateFor methods
	 * stop early when it comes back false.
	 */
	protected void triggerAfterValidation(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBCertificateValidity[] Validity, int[] Reason, TSBBoolean DoContinue)
	{
		TElAfterCertificateValidationEventParams Params = null;

		if (((TSBAfterCertificateValidationEvent)FOnAfterCertificateValidation).method.code != null)
		{
			Params = new TElAfterCertificateValidationEventParams();
			try
			{
				Params.Validity = Validity[0];
				Params.Reason = Reason[0];
				Params.DoContinue = TSBBoolean.assign(DoContinue);
				((TSBAfterCertificateValidationEvent)FOnAfterCertificateValidation).invoke(this, Certificate, CACertificate, Params);
				Validity[0] = Params.Validity;
				Reason[0] = Params.Reason;
				TSBBoolean.assign(Params.DoContinue).fpcDeepCopy(DoContinue);
			}
			finally
			{
				Object[] paramsRef = new Object[1];
				paramsRef[0] = Params;
				SBUtils.freeAndNil(paramsRef);
				Params = (TElAfterCertificateValidationEventParams)paramsRef[0];
			}
		}
	}

	/**
	 * The slot is set to null first, so without a handler the caller sees no CA.
	 */
	protected void triggerCACertificateNeeded(TElX509Certificate Certificate, TElX509Certificate[] CACertificate)
	{
		CACertificate[0] = null;
		if (((TSBCACertificateNeededEvent)FOnCACertificateNeeded).method.code != null)
			CACertificate[0] = ((TSBCACertificateNeededEvent)FOnCACertificateNeeded).invoke(this, Certificate);

	}

	/**
	 * Proceed starts true, so without a handler every candidate is kept; a handler that returns
	 * false makes internalValidate drop that CA.
	 */
	protected boolean triggerCACertificateFound(TElX509Certificate Certificate, TElX509Certificate CACertificate, boolean Trusted)
	{
		TSBBoolean Proceed = new TSBBoolean();
		boolean result = false;

		TSBBoolean.assign(true).fpcDeepCopy(Proceed);
		if (((TSBCACertificateFoundEvent)FOnCACertificateFound).method.code != null)
		{
			((TSBCACertificateFoundEvent)FOnCACertificateFound).invoke(this, Certificate, CACertificate, Trusted, Proceed);
		}
		result = TSBBoolean.assign(Proceed);
		return result;
	}

	/**
	 * Without a handler, CRLs[0] keeps the storage retrieveCRLs passed in, which is empty.
	 */
	protected void triggerCRLNeeded(TElX509Certificate Certificate, TElX509Certificate CACertificate, TElCustomCRLStorage[] CRLs)
	{	
		if (((TSBCRLNeededEvent)FOnCRLNeeded).method.code != null)
			CRLs[0] = ((TSBCRLNeededEvent)FOnCRLNeeded).invoke(this, Certificate, CACertificate);

	}

	protected void triggerCACertificateRetrieved(TElX509Certificate Certificate, TSBGeneralName NameType, String Location, TElX509Certificate CACertificate)
	{
		if (((TSBCACertificateRetrievedEvent)FOnCACertificateRetrieved).method.code != null)
			((TSBCACertificateRetrievedEvent)FOnCACertificateRetrieved).invoke(this, Certificate, NameType, Location, CACertificate);

	}

	protected void triggerCRLRetrieved(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location, TElCertificateRevocationList CRL)
	{
		if (((TSBCRLRetrievedEvent)FOnCRLRetrieved).method.code != null)
			((TSBCRLRetrievedEvent)FOnCRLRetrieved).invoke(this, Certificate, CACertificate, NameType, Location, CRL);
	}

	protected void triggerAfterCRLUse(TElX509Certificate Certificate, TElX509Certificate CACertificate, TElCertificateRevocationList CRL)
	{
		if (((TSBAfterCRLUseEvent)FOnAfterCRLUse).method.code != null)
			((TSBAfterCRLUseEvent)FOnAfterCRLUse).invoke(this, Certificate, CACertificate, CRL);

	}

	protected void triggerAfterOCSPResponseUse(TElX509Certificate Certificate, TElX509Certificate CACertificate, TElOCSPResponse Response)
	{
		if (((TSBAfterOCSPResponseUseEvent)FOnAfterOCSPResponseUse).method.code != null)
			((TSBAfterOCSPResponseUseEvent)FOnAfterOCSPResponseUse).invoke(this, Certificate, CACertificate, Response);

	}

	/**
	 * The error triggers receive numeric codes tied to failure sites: 1001 to 1005 for CRLs and
	 * 2001 to 2005 for OCSP in this class.
	 */
	protected void triggerCRLError(TElX509Certificate Certificate, String Location, TElCustomCRLRetriever Retriever, int ErrorCode)
	{
		if (((TSBCertificateValidatorCRLErrorEvent)FOnCRLError).method.code != null)
			((TSBCertificateValidatorCRLErrorEvent)FOnCRLError).invoke(this, Certificate, Location, Retriever, ErrorCode);
	}

	protected void triggerOCSPError(TElX509Certificate Certificate, String Location, TElOCSPClient Client, int ErrorCode)
	{
		if (((TSBCertificateValidatorOCSPErrorEvent)FOnOCSPError).method.code != null)
			((TSBCertificateValidatorOCSPErrorEvent)FOnOCSPError).invoke(this, Certificate, Location, Client, ErrorCode);
	}

	protected void triggerOCSPResponseSignerValid(TElX509Certificate Certificate, TElX509Certificate CACertificate, TElOCSPResponse Response, TElX509Certificate SignerCertificate, TSBBoolean SignerValid)
	{
		if (((TSBOCSPResponseSignerValidEvent)FOnOCSPResponseSignerValid).method.code != null)
			((TSBOCSPResponseSignerValidEvent)FOnOCSPResponseSignerValid).invoke(this, Certificate, CACertificate, Response, SignerCertificate, SignerValid);
	}

	/**
	 * Returns the first stored response that has a signer certificate, holds a single response for
	 * this certificate and CA, is signed by an acceptable signer, and is current for the moment;
	 * null when none qualifies. The list order decides between several suitable responses.
	 */
	protected final TElOCSPResponse findMatchingOCSP(TElX509Certificate Certificate, TElX509Certificate CACertificate, ArrayList OCSPResponses, Date ValidityMoment)
	{
		TElOCSPResponse result;
		int i, j;
		TElOCSPResponse Response;
		TElX509Certificate SignerCert;
		TElOCSPSingleResponse SingleResp;
		Date NextUpdate;
		Date ThisUpdate;

		result = null;
		for (i = 0; i <= OCSPResponses.getCount() - 1; i++)
		{
			Response = (TElOCSPResponse)(OCSPResponses.getItem(i));
			SignerCert = Response.getSignerCertificate();
			if (SignerCert == null)
				continue;

			// findResponse gives -1 when the response doesn't cover this certificate and CA pair,
			// and such responses are skipped.
			j = Response.findResponse(Certificate, CACertificate);
			if (j == -1)
				SingleResp = null;
			else
				SingleResp = Response.getResponse(j);

			if (SingleResp == null)
				continue;
			// A nextUpdate equal to dateTimeFromOADate(0) is treated below as no nextUpdate.
			NextUpdate = SingleResp.getNextUpdate();
			ThisUpdate = SingleResp.getThisUpdate();

			// The signer is either the CA itself or an OCSP signer issued by it
			if (!((CACertificate != null && CACertificate.equals(SignerCert)) ||
				(((CACertificate != null && SBRDN.compareRDN(SignerCert.getIssuerRDN(), CACertificate.getSubjectRDN())) || FIgnoreBadOCSPChains) &&
				(SignerCert.getExtensions().getIncluded() & 0x800) == 0x800 && SignerCert.getExtensions().getExtendedKeyUsage().getOCSPSigning() &&
				(SignerCert.getExtensions().getExtendedKeyUsage().getTotalUsageCount() == 1 || FIgnoreBadOCSPChains))))
			{
				// Skipped unless the signer is the CA itself, or issued by it and carrying an
				// extended key usage whose only usage is OCSP signing. FIgnoreBadOCSPChains drops
				// the issuer and single-usage requirements, but OCSP signing is still required.
				continue;
			}
			// Current means thisUpdate after the moment minus the grace period, or the moment
			// within thisUpdate to nextUpdate, or, without nextUpdate, within grace seconds after
			// thisUpdate. Example with the 60 s default: a response issued at T+30 s serves moment
			// T, and one issued at T without nextUpdate serves moments from T to just before T+60
			// s.
			if (!(ThisUpdate.compareTo(SBUtils.addSeconds(ValidityMoment, -FRevocationMomentGracePeriod)) > 0 || (NextUpdate.compareTo(SBUtils.dateTimeFromOADate(0)) != 0 && ValidityMoment.compareTo(ThisUpdate) >= 0 && ValidityMoment.compareTo(NextUpdate) <= 0 ||
				(NextUpdate.compareTo(SBUtils.dateTimeFromOADate(0)) == 0 && ValidityMoment.compareTo(ThisUpdate) >= 0 && ValidityMoment.compareTo(SBUtils.addSeconds(ThisUpdate, FRevocationMomentGracePeriod)) < 0))))
			{
				continue;
			}
			result = Response;
			return result;
		}
		return result;
	}

	/**
	 * Builds a distribution point for certificates that list none. Its name list holds the issuer
	 * DN as a directory name, followed by every issuer alternative name when that extension is
	 * included; retrieveCRLs then searches caches and retrievers by these names.
	 */
	protected final void setupImplicitDP(TElX509Certificate Certificate, TElDistributionPoint DP)
	{
		int i;

		// The point's previous names are cleared first, so building into the same object twice
		// does not duplicate them.
		DP.setIncluded((short)1);
		DP.getName().clear();
		DP.getName().add();
		DP.getName().getName(0).setNameType(TSBGeneralName.gnDirectoryName);
		DP.getName().getName(0).getDirectoryName().assign(Certificate.getIssuerRDN());

		if ((Certificate.getExtensions().getIncluded() & 0x80) == 0x80)
		{
			for (i = 0; i <= Certificate.getExtensions().getIssuerAlternativeName().getContent().getCount() - 1; i++)
			{
				DP.getName().add();
				// Index i + 1 because entry 0 already holds the directory name.
				DP.getName().getName(i + 1).assign(Certificate.getExtensions().getIssuerAlternativeName().getContent().getName(i));
			}
		}
	}

	/**
	 * Fills Storage with CRLs for the certificate. Each listed distribution point is visited in
	 * order, plus the implicit one when enabled, and within a point its names are tried until one
	 * yields a CRL from the cache, Storage, known CRLs or a download. The return value is the
	 * location of the latest successful download, cleared again when a later download fails. If
	 * nothing was gathered, the CRL-needed event may supply CRLs.
	 */
	protected final String retrieveCRLs(TElX509Certificate Certificate, TElX509Certificate CACertificate, TElCustomCRLStorage Storage, Date ValidityMoment, int[] Reason)
	{
		String result;
		String CurrentLocation;
		TElCustomCRLRetriever IntCRLRetriever;
		TElCustomCRLRetriever CurrentCRLRetriever;
		TElDistributionPoint DistributionPoint;
		TElDistributionPoint ImplicitDP;
		TElGeneralName GeneralName;
		int i;
		int j;
		int k;
		boolean PointGot;
		boolean FreeCRL;
		TElGeneralNames CRLSource;
		TElCertificateRevocationList ACRL;
		int PointCount;
		TElCustomCRLStorage TempStorage;
		TElRDNConverter RDNConverter;
		int ImplicitDPModifier;
		boolean CRLFound;

		result = "";
		CurrentLocation = "";
		FreeCRL = false;
		ACRL = null;
		DistributionPoint = null;
		CRLFound = false;
		// TempStorage exists only as the empty storage offered to the CRL-needed event, and
		// whatever storage the event leaves in its place is freed in the outer finally.
		TempStorage = new TElMemoryCRLStorage();
		try
		{
			ImplicitDP = new TElDistributionPoint();
			try
			{
				CurrentCRLRetriever = null;

				// Without an included CRL distribution points extension, PointCount is 0 and only
				// the implicit point, if enabled, is processed.
				if ((Certificate.getExtensions().getIncluded() & 0x1000) == 0)
					PointCount = 0;
				else
					PointCount = Certificate.getExtensions().getCRLDistributionPoints().getCount();
				if (!FLookupCRLByNameIfDPNotPresent)
					ImplicitDPModifier = 0;
				else
				{
					setupImplicitDP(Certificate, ImplicitDP);
					ImplicitDPModifier = 1;
				}

				// Example: two listed points with implicit lookup on give i = 0, 1, 2, where i = 2
				// is the implicit point; it is skipped when a listed point already produced a CRL.
				for (i = 0; i <= PointCount + ImplicitDPModifier - 1; i++)
				{
					getDefaultLogger().addLogEntry(("Processing distribution point #" + SBStrUtils.intToStr(i + 1)));

					if (PointCount <= i)
					{
						if (CRLFound)
							break;
						else
							DistributionPoint = ImplicitDP;
					}
					else
						DistributionPoint = Certificate.getExtensions().getCRLDistributionPoints().getDistributionPoint(i);
					if (DistributionPoint == null)
						continue;

					// The point's full name is preferred; the CRL issuer names are used only when
					// the name list is empty.
					if (DistributionPoint.getName() != null && DistributionPoint.getName().getCount() > 0)
						CRLSource = DistributionPoint.getName();
					else if (DistributionPoint.getCRLIssuer() != null && DistributionPoint.getCRLIssuer().getCount() > 0)
						CRLSource = DistributionPoint.getCRLIssuer();
					else
						CRLSource = null;
					if (CRLSource == null)
					{
						getDefaultLogger().addLogEntry("Unsupported/disabled CRL source");
						continue;
					}

					PointGot = false;
					for (j = 0; j <= CRLSource.getCount() - 1; j++)
					{
						GeneralName = CRLSource.getName(j);

						if (GeneralName == null)
							continue;

						getDefaultLogger().addLogEntry("Looking for the CRL in the cache");
						// Each name triggers a purge and a fresh search: the shared cache first,
						// then Storage only when the cache is disabled, then each known CRL
						// storage in order.
						FCRLManager.purgeExpiredCRLs();
						ACRL = findMatchingCRL(Certificate, DistributionPoint, FCRLManager.getCRLCache(), ValidityMoment);
						if (ACRL == null && !FCRLManager.getCRLCache().getEnabled())
							ACRL = findMatchingCRL(Certificate, DistributionPoint, Storage, ValidityMoment);

						if (ACRL == null)
							for (k = 0; k <= FKnownCRLs.getCount() - 1; k++)
							{
								ACRL = findMatchingCRL(Certificate, DistributionPoint, (TElCustomCRLStorage)(FKnownCRLs.getItem(k)), ValidityMoment);
								if (ACRL != null)
									break;
							}

						// A local CRL counts only if its nextUpdate is not before the moment; a
						// stale local CRL leads to a download attempt for this name.
						if (ACRL == null || ACRL.getNextUpdate().compareTo(ValidityMoment) < 0)
						{
							switch (GeneralName.getNameType().fpcOrdinal())
							{
								case 2:
								RDNConverter = new TElRDNConverter();
								try
								{
									RDNConverter.setSeparator(",");
									RDNConverter.setInsertSeparatorPrefix(false);
									CurrentLocation = RDNConverter.saveToDNString(GeneralName.getDirectoryName());
								}
								finally
								{
									SBUtils.freeAndNil(new Object[] {RDNConverter});
								}
								break;
								case 4:
								CurrentLocation = GeneralName.getUniformResourceIdentifier();
								break;
								default:
								CurrentLocation = "";
								getDefaultLogger().addLogEntry("No suitable CRL found in the cache, using access point: " + CurrentLocation);
								break;
							}

							// An empty location means nothing can be downloaded for this name, and
							// the next name is tried.
							if (CurrentLocation != null && CurrentLocation.length() != 0)
							{
								result = CurrentLocation;

								// Borrowed retriever; the finally returns it to FCRLRetrievers
								// even when the download throws.
								IntCRLRetriever = getCRLRetriever(GeneralName.getNameType(), CurrentLocation);
								try
								{
									CurrentCRLRetriever = IntCRLRetriever;
									TElCustomCRLRetriever[] Retrievers = new TElCustomCRLRetriever[] {CurrentCRLRetriever};
									triggerBeforeCRLRetrieverUse(Certificate, CACertificate, GeneralName.getNameType(), CurrentLocation, Retrievers);
									CurrentCRLRetriever = Retrievers[0];
									if (CurrentCRLRetriever == null)
									{
										getDefaultLogger().addLogEntry("Access point type not supported/disabled");
										ACRL = null;
										triggerCRLError(Certificate, CurrentLocation, null, 1002);
										// A missing retriever sets bit 128, and the next name of
										// this point is still tried.
										Reason[0] |= 128;
									}
									else
									{
										getDefaultLogger().addLogEntry("Retrieving CRL from " + CurrentLocation);
										try
										{
											ACRL = CurrentCRLRetriever.getCRL(Certificate, CACertificate, GeneralName.getNameType(), CurrentLocation);
											FreeCRL = ACRL != null;
										}
										catch (Exception e)
										{
											// As in findCA, defaultExceptionHandler decides
											// between propagating and recording the failure with
											// bit 128.
											if (SBUtils.defaultExceptionHandler(e))
												throw e;
											else
											{
												getDefaultLogger().addLogEntry("Failed to retrieve CRL: " + e.getMessage());
												ACRL = null;
												triggerCRLError(Certificate, CurrentLocation, CurrentCRLRetriever, 1003);
												Reason[0] |= 128;
											}

										}

									}

								}
								finally
								{
									if (IntCRLRetriever != null)
										FCRLRetrievers.add_2(IntCRLRetriever);
								}


								if (ACRL != null)
								{
									getDefaultLogger().addLogEntry("CRL obtained");
									triggerCRLRetrieved(Certificate, CACertificate, GeneralName.getNameType(), CurrentLocation, ACRL);
									// The downloaded CRL goes to the shared cache and to Storage,
									// so later certificates and later runs can find it without
									// downloading.
									FCRLManager.getCRLCache().add(ACRL);
									Storage.add(ACRL);
									if (FreeCRL)
									{
										Object[] CRLRef = new Object[] {ACRL};
										SBUtils.freeAndNil(CRLRef);
										ACRL = (TElCertificateRevocationList)CRLRef[0];
										FreeCRL = false;
									}
									CRLFound = true;
									PointGot = true;
									break;
								}
								else
									result = "";
							}
						}
						else
						{
							// A local CRL is copied into Storage and ends the search for this
							// point.
							getDefaultLogger().addLogEntry("CRL found in the cache");
							Storage.add(ACRL);
							PointGot = true;
							CRLFound = true;
							break;
						}
					}
					// Failure is fatal only for listed points under mandatory CRL checking; the
					// implicit point, at index PointCount, never throws.
					if (PointGot || !getMandatoryCRLCheck() || PointCount <= i)
						continue;
					else
					{
						result = "";
						triggerCRLError(Certificate, "", null, 1004);
						throw new EElValidationFailedInternalError(1004, "CRL Retrieval failed from " + CurrentLocation);
					}
				}
				// No CRL collected: let the application supply some
				if (Storage.getCount() == 0)
				{
					// The storage the event returns replaces TempStorage, so it is freed in the
					// outer finally after its CRLs are added to Storage.
					TElCustomCRLStorage[] Storages = new TElCustomCRLStorage[] {TempStorage};
					triggerCRLNeeded(Certificate, CACertificate, Storages);
					TempStorage = Storages[0];
					for (i = 0; i <= TempStorage.getCount() - 1; i++)
						Storage.add(TempStorage.getCRL(i));
				}
			}
			finally
			{
				SBUtils.freeAndNil(new Object[] {ImplicitDP});
			}

		}
		finally
		{
			SBUtils.freeAndNil(new Object[] {TempStorage});
		}

		return result;
	}


	/**
	 * Decides whether an OCSP response can be relied on. A response signed by the CA is checked
	 * against the CA. A dedicated signer must be linked to the CA by issuer name, by a matching
	 * issuer key or by key identifier, or be approved by the signer-valid event. The signature is
	 * verified next; a trusted signer is accepted directly, otherwise its chain is validated at
	 * producedAt with a nested internalValidate. Finally a dedicated signer's key usages must
	 * allow the job.
	 */
	protected final boolean validateOCSP(TElCustomCertStorage AdditionalCertificates
			,
			TElX509Certificate Certificate,
			TElX509Certificate CACertificate,
			TElOCSPResponse Response,
			Date ValidityMoment,
			int[] Reason) {
		boolean result = false;
		TElX509Certificate Signer = null;
		TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
		TSBBoolean Trusted = new TSBBoolean();
		boolean DedicatedOCSPCert;
		TSBBoolean NameMatch = new TSBBoolean();
		boolean KeyMatch = false;
		boolean KeyIDMatch = false;
		TElCustomCertStorage CombinedCertificates = null;

		byte[] SignersKeyBlob = new byte[0];
		byte[] CAKeyBlob = new byte[0];
		TElX509Certificate SignersCA = null;

		result = false;
		Validity = TSBCertificateValidity.cvInvalid;
		TSBBoolean.assign(false).fpcDeepCopy(Trusted);
		KeyMatch = false;
		KeyIDMatch = false;
		DedicatedOCSPCert = false;
		TSBBoolean.assign(false).fpcDeepCopy(NameMatch);
		SignersKeyBlob = SBUtils.emptyArray();
		CAKeyBlob = SBUtils.emptyArray();

		// A response already under validation higher up returns false at once, which breaks cycles
		// through nested signer checks.
		if (FValidationStack.indexOf(Response) > -1) {
			Validity = TSBCertificateValidity.cvStorageError;
			return false;
		}
		FValidationStack.add_2(Response);
		try {
			if (!Response.isSignerCertificate(CACertificate)) {
				getDefaultLogger()
						.addLogEntry("OCSP response is signed with a dedicated certificate");

				// find signer certificate
				Signer = Response.getSignerCertificate();

				if (Signer != null) {
					// check signer certificate
					TSBBoolean.assign(SBRDN.compareRDN(Signer.getIssuerRDN(), CACertificate.getSubjectRDN()) || SBRDN
							.compareRDN(Signer.getIssuerRDN(), CACertificate
									.getIssuerRDN())).fpcDeepCopy(NameMatch);

					KeyIDMatch = false;
					KeyMatch = false;

					if (TSBBoolean.not(NameMatch)) {
						KeyMatch = false;

						// retrieve signer's issuer certificate to compare key
						// data
						SignersCA = findCA(AdditionalCertificates, Signer,
								Trusted);
						if ((SignersCA == null)
								&& (Response.getCertificates().getCount() > 1)) {
							SignersCA = findCA(Response.getCertificates(),
									Signer, Trusted);
						}

						if ((SignersCA != null) && (CACertificate != null)) {
							// compare key data
							byte[][] signersKeyBlobRef = new byte[1][];
							system.fpc_initialize_array_dynarr(signersKeyBlobRef, 0);
							SignersCA.getPublicKeyBlob(signersKeyBlobRef);
							SignersKeyBlob = signersKeyBlobRef[0];
							byte[][] caKeyBlobRef = new byte[1][];
							system.fpc_initialize_array_dynarr(caKeyBlobRef, 0);
							CACertificate.getPublicKeyBlob(caKeyBlobRef);
							CAKeyBlob = caKeyBlobRef[0];

							KeyMatch = SBUtils.compareMem(SignersKeyBlob,
									CAKeyBlob);

							byte[][] signersReleaseRef = new byte[][] { SignersKeyBlob };
							SBUtils.releaseArray(signersReleaseRef);
							SignersKeyBlob = signersReleaseRef[0];
							byte[][] caReleaseRef = new byte[][] { CAKeyBlob };
							SBUtils.releaseArray(caReleaseRef);
							CAKeyBlob = caReleaseRef[0];
						}

						if (!KeyMatch) {
							// compare key identifier (1: authority key identifier, 2: subject key identifier)
							if (((Signer.getExtensions().getIncluded() & 1) != 1)
									|| ((CACertificate.getExtensions()
											.getIncluded() & 2) != 2)
									|| !SBUtils.compareContent(Signer
											.getExtensions()
											.getAuthorityKeyIdentifier()
											.getValue(), CACertificate
											.getExtensions()
											.getSubjectKeyIdentifier()
											.getValue()))
								KeyIDMatch = false;
							else
								KeyIDMatch = true;
						}
					}

					if (!TSBBoolean.or(KeyIDMatch || KeyMatch, NameMatch)) {
						// if not all defined conditions are fulfilled,
						// then CA operator MUST confirm that OCSP signing
						// certificate is reliable
						getDefaultLogger()
								.addLogEntry("The credentials of the OCSP signing certificate are wrong and require explicit confirmation from user");
						// NameMatch is reused as the event's answer: it starts false, so without a
						// handler the signer is dropped and the response fails.
						TSBBoolean.assign(false).fpcDeepCopy(NameMatch);
						// trigger event
						triggerOCSPResponseSignerValid(Certificate,
								CACertificate, Response, Signer, NameMatch);

						if (TSBBoolean.not(NameMatch)) {
							Signer = null;
						}

					}
				}

				DedicatedOCSPCert = true;
			} else {
				getDefaultLogger().addLogEntry(
						"OCSP response is signed with the CA certificate");
				Signer = CACertificate;

				DedicatedOCSPCert = false;
			}

			// verify signature
			if (Signer != null) {
				getDefaultLogger().addLogEntry("Checking OCSP response signature");

				// validate returns ordinal 0 for a correct signature; any other value leaves
				// result false.
				if (Response.validate(Signer).fpcOrdinal() == 0) {
					getDefaultLogger().addLogEntry("OCSP signature is OK");

					// A signer found in the trusted storages or the system storage by
					// checkIfTrusted skips chain and key usage checks.
					if (!checkIfTrusted(Signer)) {
						if (!certificatePresentInStack(Signer)
								&& !hasOCSPNoCheckExtension(Signer,
										ValidityMoment)) {
							// validate OCSP certificate
							getDefaultLogger().addLogEntry(
									"Validating OCSP signer chain");

							// The caller's certificates and the response's certificates are merged
							// into a temporary storage, so the nested validation can find the
							// signer's CAs in either.
							if (AdditionalCertificates != null) {
								CombinedCertificates = new TElMemoryCertStorage(
										null);
								
								try {
								AdditionalCertificates
										.exportTo(CombinedCertificates);
								Response.getCertificates()
										.exportTo(CombinedCertificates);

								Date date = Response.getProducedAt();
								TSBCertificateValidity[] validityRef = new TSBCertificateValidity[] { Validity };
								int[] reasonRef = new int[] { Reason[0] };
								// The chain is validated at producedAt, so a signer that expired
								// after signing the response still passes the date check.
								internalValidate(Signer,
										CombinedCertificates, false, date,
										validityRef,
										reasonRef);
								Validity = validityRef[0];
								Reason[0] = reasonRef[0];
								} finally {
									Object[] storageRef = new Object[] { CombinedCertificates };
									SBUtils.freeAndNil(storageRef);
									CombinedCertificates = (TElCustomCertStorage) storageRef[0];
								}
							} else {
								Date date = Response.getProducedAt();
								TSBCertificateValidity[] validityRef = new TSBCertificateValidity[] { Validity };
								int[] reasonRef = new int[] { Reason[0] };
								internalValidate(Signer, Response.getCertificates(), false,
										date, validityRef,
										reasonRef);
								Validity = validityRef[0];
								Reason[0] = reasonRef[0];
							}
						} else {
							// Counting these cases as valid keeps a signer that is already under
							// validation from recursing into itself.
							Validity = TSBCertificateValidity.cvOk;
							getDefaultLogger()
									.addLogEntry(
											"OCSP signing certificate is already present in the validation stack or has ocsp-no-check extension, skipping further processing");
						}

						result = (Validity.fpcOrdinal() == TSBCertificateValidity.cvOk
								.fpcOrdinal());

						// additional checks (revocation & KeyUsage)
						if (result) {
							getDefaultLogger()
									.addLogEntry(
											"OCSP response validated successfully, just performing a couple of further policy checks");
							// Key usage checks apply only to dedicated signers; each failure sets
							// cvInvalid and bit 0x400, and FIgnoreRevocationKeyUsage turns them
							// off.
							if (DedicatedOCSPCert) {
								// 4: key usage extension
								if (((Signer.getExtensions().getIncluded() & 4) == 4)
										&& (!Signer.getExtensions()
												.getKeyUsage()
												.getDigitalSignature())
										&& (!Signer.getExtensions()
												.getKeyUsage()
												.getNonRepudiation())
										&& (!(FIgnoreRevocationKeyUsage))) {
									Validity = TSBCertificateValidity.cvInvalid;
									Reason[0] |= 0x400;
									result = false;
								}

								// 0x800: extended key usage extension
								if (((Signer.getExtensions().getIncluded() & 0x800) == 0x800)
										&& (!Signer.getExtensions()
												.getExtendedKeyUsage()
												.getOCSPSigning())
										&& (!(FIgnoreRevocationKeyUsage))) {
									Validity = TSBCertificateValidity.cvInvalid;
									Reason[0] |= 0x400;
									result = false;
								}
							}

							if (!result) {
								getDefaultLogger().addLogEntry(
										"Policy checks failed");
							}
						}
					} else {
						getDefaultLogger()
								.addLogEntry(
										"OCSP response signed by a trusted certificate, skipping further validation");

						result = true;
					}
				}
			}
		} finally {
			// Removal runs on every path, so the same response can be validated again later in the
			// run.
			FValidationStack.remove(Response);
		}

		return result;
	}

	/**
	 * Decides whether a CRL can be relied on. Its signer is found with findSignerCertificate by
	 * issuer name and, when present, authority key identifier, and the CRL signature is verified.
	 * Unless the signer's source made it trusted, the signer chain is validated at the CRL's
	 * thisUpdate, and a present key usage must allow CRL signing. The begin and end log calls
	 * bracket every path, including the early returns.
	 */
	protected final boolean validateCRL(TElCustomCertStorage AdditionalCertificates,
			TElCertificateRevocationList CRL, Date ValidityMoment,
			int[] Reason) {
		boolean result = false;
		TElX509Certificate Signer = null;
		TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
		TSBBoolean Trusted = new TSBBoolean();

		result = false;
		getDefaultLogger().crlValidationBegin(CRL, ValidityMoment);
		try {
			TSBBoolean.assign(false).fpcDeepCopy(Trusted);
			Validity = TSBCertificateValidity.cvInvalid;

			// A CRL already under validation higher up returns false, which breaks cycles such as
			// a signer whose own CRL check reaches this CRL.
			if (FValidationStack.indexOf(CRL) > -1) {
				Validity = TSBCertificateValidity.cvStorageError;
				return false;
			}

			FValidationStack.add_2(CRL);
			try {
				// Find CRL signing certificate (1: authority key identifier extension)
				if ((CRL.getExtensions().getIncluded() & 1) != 1)
					Signer = findSignerCertificate(AdditionalCertificates, CRL
							.getIssuer(), SBUtils.emptyArray(), Trusted);
				else
					Signer = findSignerCertificate(
							AdditionalCertificates,
							CRL.getIssuer(),
							CRL.getExtensions().getAuthorityKeyIdentifier()
									.getKeyIdentifier(), Trusted);

				// Without a signer the CRL fails, and performCRLCheck reports error 1001.
				if (Signer == null) {
					// CRL signing certificate not found
					getDefaultLogger().addLogEntry(
							"CRL signing certificate was not found");
					return false;
				}

				// validate returns 0 for a correct signature.
				if (CRL.validate(Signer) != 0) {
					// incorrect CRL signature
					getDefaultLogger().addLogEntry(
							"Failed to validate CRL signature");
					return false;
				}

				if (TSBBoolean.not(Trusted)) {

					if (!certificatePresentInStack(Signer)) {
						getDefaultLogger().addLogEntry(
								"Validating CRL signer chain");

						// the signer chain is validated at the moment the CRL
						// was issued
						Date thisUpdate = CRL.getThisUpdate();
						TSBCertificateValidity[] validityRef = new TSBCertificateValidity[] { Validity };
						int[] reasonRef = new int[] { Reason[0] };
						// The nested validation searches the caller's certificates for the
						// signer's CAs and shares FChainCertificates and FValidationStack with the
						// outer run.
						internalValidate(Signer, AdditionalCertificates,
								false, thisUpdate, validityRef,
								reasonRef);
						Validity = validityRef[0];
						Reason[0] = reasonRef[0];
					} else {
						// As with OCSP, a signer already on the stack counts as valid, which stops
						// endless recursion.
						Validity = TSBCertificateValidity.cvOk;
						getDefaultLogger()
								.addLogEntry(
										"CRL signing certificate is already present in the validation stack, so performing no further validation");
					}

					result = (Validity.fpcOrdinal() == TSBCertificateValidity.cvOk
							.fpcOrdinal());

					// CRL signing certificate must have the corresponding key
					// usage set
					if (result) {
						getDefaultLogger()
								.addLogEntry(
										"CRL validated successfully, just performing a couple of further policy checks");
						// 4: key usage extension
						if (((Signer.getExtensions().getIncluded() & 4) == 4)
								&& (!Signer.getExtensions().getKeyUsage()
										.getCRLSign())
								&& (!(FIgnoreRevocationKeyUsage))) {
							// A signer whose key usage lacks CRL signing sets bit 0x400, unless
							// FIgnoreRevocationKeyUsage is set.
							Reason[0] |= 0x400;
							Validity = TSBCertificateValidity.cvInvalid;
							result = false;
						}

						if (!result) {
							getDefaultLogger().addLogEntry(
									"Policy checks failed");
						}
					}
				} else {
					getDefaultLogger()
							.addLogEntry(
									"CRL signer is trusted, no further validation is needed");
					result = true;
				}
			} finally {
				FValidationStack.remove(CRL);
			}
			// result is read for the return before the outer finally runs, and the end log sees
			// the same value.
			return result;
		} finally {
			getDefaultLogger().crlValidationEnd(CRL, result,
					Reason[0]);
		}
	}

  /**
   * Validates Certificate by walking its issuer tree level by level; each level may hold several
   * certificates, and each certificate is paired with every CA findCA offers. For each pair it
   * checks blocking, trust, dates, CA extensions, signature and revocation. filterResults then
   * merges the pairs by the cross-certification strategy and keeps the continuing CAs as the next
   * level. The level results are merged again and folded into Validity and Reason, and the walk
   * ends when no CAs remain or a rule stops it.
   */
  protected final void internalValidate(final TElX509Certificate Certificate, final TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, final Date ValidityMoment, final TSBCertificateValidity[] Validity, final int[] Reason) {
    TSBBoolean Trusted = new TSBBoolean();
    TSBBoolean DoContinue = new TSBBoolean();
    TSBBoolean DoContinueLocal = new TSBBoolean();
    TSBBoolean CrlExists = new TSBBoolean();
    TSBBoolean OcspExists = new TSBBoolean();
    TSBCertValidatorInternalValidateVars nestedVars = new TSBCertValidatorInternalValidateVars();
    String Sfx = "";
    TElX509Certificate CurrentCertificate = null;
    TElX509Certificate CACertificate = null;
    boolean SkipCheck = false;
    TSBCertificateValidity CAValidity = TSBCertificateValidity.cvOk;
    int CAReason = 0;
    TSBCertificateValidity TrustedValidity = TSBCertificateValidity.cvOk;
    int TrustedReason = 0;
    boolean ExtnsOK = false;
    TSBCertificateValidity CValidity = TSBCertificateValidity.cvOk;
    int CReason = 0;
    ArrayList TmpList = null;
    int I1 = 0;
    int K = 0;
    int J = 0;
    TSBCertificateValidity LocalValidity = TSBCertificateValidity.cvOk;
    int LocalReason = 0;
    TElX509ChainEntryValidationResultList TmpValidationResults = null;
    TElX509ChainEntryValidationResultList CurrentValidationResults = null;
    TElX509ChainEntryValidationResultList LocalCAValidationResults = null;
    TElX509ChainEntryValidationResultList LevelValidationResults = null;
    TElX509ChainEntryValidationResultList CAValidationResults = null;
    TElX509CACertificateList CACerts = null;
    boolean TerminateValidation = false;
    nestedVars.self = this;
    // TSBBoolean works as a mutable flag: assign(x).fpcDeepCopy(flag) stores x into flag, and
    // TSBBoolean.assign(flag) reads it back as a boolean.
    TSBBoolean.assign(false).fpcDeepCopy(Trusted);
    SkipCheck = false;
    TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
    TSBBoolean.assign(false).fpcDeepCopy(CrlExists);
    TSBBoolean.assign(false).fpcDeepCopy(OcspExists);
    // CurrPathLen counts tree levels from 0 for the leaf; validateCAExtensions compares it with
    // the CA's path length constraint.
    nestedVars.CurrPathLen = 0;
    if (Certificate != null) {
      // A null certificate, or one already under validation higher up, yields cvStorageError
      // instead of recursing.
      if (!(FValidationStack.indexOf(Certificate) > -1)) {
        if (FCacheValidationResults) {
          // One-element arrays carry values a callee may change, and each value is copied back
          // after the call.
          final TSBCertificateValidity[] fpcBuf0 = new TSBCertificateValidity[1];
          system.fpc_initialize_array_object(fpcBuf0,0,TSBCertificateValidity.cvOk);
          fpcBuf0[0] = CValidity;
          final int[] fpcBuf1 = new int[1];
          fpcBuf1[0] = CReason;
          // A cache hit returns at once, without touching the stack, the Used lists or any event.
          if (nestedVars.self.isCertificateInCache(Certificate,ValidityMoment,fpcBuf0,fpcBuf1)) {
            CValidity = fpcBuf0[0];
            CReason = fpcBuf1[0];
            nestedVars.self.getDefaultLogger().addLogEntry("Certificate found in the cache, skipping the validation routine");
            Validity[0] = CValidity;
            Reason[0] = CReason;
            return;
          }
        }
        // The five lists are created together and freed together in the finally at the end.
        CACerts = new TElX509CACertificateList();
        CurrentValidationResults = new TElX509ChainEntryValidationResultList();
        CAValidationResults = new TElX509ChainEntryValidationResultList();
        LocalCAValidationResults = new TElX509ChainEntryValidationResultList();
        LevelValidationResults = new TElX509ChainEntryValidationResultList();
        FValidationStack.add_2(Certificate);
        try {
          // The leaf starts the first level with cvOk and reason 0.
          CurrentValidationResults.add(Certificate, TSBCertificateValidity.cvOk, 0, false, true, false);
          if (Certificate.getChain() != null) {
            // Certificates in the attached chain become CA candidates for this level and later
            // ones; only the top-level entry points clear FChainCertificates.
            FChainCertificates.importFrom(Certificate.getChain(), false);
          }
          TerminateValidation = false;
          // TrustedValidity starts invalid, so only a trusted level that stayed cvOk can decide
          // the final result after the walk.
          TrustedValidity = TSBCertificateValidity.cvInvalid;
          TrustedReason = 0;
          // Each pass processes one tree level; CurrentValidationResults holds that level's
          // certificates.
          while (CurrentValidationResults.getCount() != 0) {
            nestedVars.self.getDefaultLogger()
              .addLogEntry("Starting validation of certificate tree level #" +
              SBStrUtils.intToStr(nestedVars.CurrPathLen) + " (total entries: " +
              SBStrUtils.intToStr(CurrentValidationResults.getCount()) + ")");
            LevelValidationResults.clear();
            CAValidationResults.clear();
            final int fpcBreakCond0 = CurrentValidationResults.getCount()-1;
            if (!(fpcBreakCond0 < 0)) {
              I1 = -1;
              do {
                I1++;
                nestedVars.self.getDefaultLogger()
                  .addLogEntry("Processing tree level #" + SBStrUtils.intToStr(nestedVars.CurrPathLen) +
                  " entry #" + SBStrUtils.intToStr(I1 + 1));
                CurrentCertificate = CurrentValidationResults.getValidationResults(I1).getCertificate();
                LocalCAValidationResults.clear();
                TSBBoolean.assign(false).fpcDeepCopy(Trusted);
                nestedVars.self
                  .triggerBeforeProcessing(CurrentCertificate, CurrentValidationResults.getValidationResults(
                  I1).getValidity(), CurrentValidationResults.getValidationResults(I1).getReason());
                nestedVars.self.getDefaultLogger()
                  .certificateProcessingBegin(CurrentCertificate, CurrentValidationResults.getValidationResults(
                  I1).getValidity(), CurrentValidationResults.getValidationResults(I1).getReason());
                addUsedCertificate(CurrentCertificate);
                CAValidity = CurrentValidationResults.getValidationResults(I1).getValidity();
                CAReason = CurrentValidationResults.getValidationResults(I1).getReason();
                SkipCheck = false;
                // A blocked certificate gets cvInvalid and bit 2048; unless
                // FValidateInvalidCertificates is set it is not examined further, not even for
                // trust.
                if (nestedVars.self.certificateIsBlocked(CurrentCertificate)) {
                  nestedVars.self.getDefaultLogger().addLogEntry("Certificate is blocked");
                  CAValidity = TSBCertificateValidity.cvInvalid;
                  CAReason = CAReason | 2048;
                  if (!FValidateInvalidCertificates) {
                    SkipCheck = true;
                  }
                }
                if (!SkipCheck) {
                  TSBBoolean.assign(nestedVars.self.checkIfTrusted(CurrentCertificate)).fpcDeepCopy(Trusted);
                }
                if (TSBBoolean.assign(Trusted)) {
                  nestedVars.self.getDefaultLogger().addLogEntry("Certificate is explicitly trusted");
                }
                // Dates are checked for untrusted certificates, and for trusted ones when so
                // configured. A trusted certificate still within its dates skips the remaining
                // checks unless complete chain validation is forced, and so does a trusted one
                // whose dates aren't checked.
                if (!SkipCheck &&
                  (TSBBoolean.not(Trusted) || getCheckValidityPeriodForTrusted())) {
                  nestedVars.self.getDefaultLogger().addLogEntry("Checking validity period");
                  {
                    final TSBCertificateValidity[] fpcBuf1 = new TSBCertificateValidity[1];
                    system.fpc_initialize_array_object(fpcBuf1,0,TSBCertificateValidity.cvOk);
                    fpcBuf1[0] = CAValidity;
                    final int[] fpcBuf2 = new int[1];
                    fpcBuf2[0] = CAReason;
                    nestedVars.self.checkValidityPeriod(CurrentCertificate,ValidityMoment,fpcBuf1,fpcBuf2);
                    CAValidity = fpcBuf1[0];
                    CAReason = fpcBuf2[0];
                  }
                  if (TSBBoolean.and(Trusted, CAValidity == TSBCertificateValidity.cvOk) &&
                    !FForceCompleteChainValidationForTrusted) {
                    SkipCheck = true;
                  }
                } else if (!FForceCompleteChainValidationForTrusted) {
                  SkipCheck = true;
                }
                // A certificate already invalid skips the remaining checks unless
                // FValidateInvalidCertificates asks for full evaluation.
                if (CAValidity == TSBCertificateValidity.cvInvalid &&
                  !FValidateInvalidCertificates) {
                  SkipCheck = true;
                }
                CACerts.clear();
                if (!CurrentCertificate.getSelfSigned()) {
                  // A trusted certificate gets no CA search unless complete chain validation is
                  // forced; a null placeholder entry stands for no CA, so the pair loop below
                  // still runs once.
                  if (!TSBBoolean.and(Trusted, !FForceCompleteChainValidationForTrusted)) {
                    nestedVars.self.getDefaultLogger()
                      .addLogEntry("Certificate is not self-signed, so looking for its CA(s)");
                    nestedVars.self.findCA(AdditionalCertificates,CurrentCertificate,CACerts);
                    K = -1;
                    // The pre-increment walks K from 0, and after a removal K is stepped back so
                    // the entry that slid into its place isn't skipped. Example: three CAs with
                    // the second rejected: K = 1 is removed, K drops to 0, and ++K checks the
                    // former third at index 1.
                    while (CACerts.getCount() > ++K) {
                      if (!nestedVars.self.triggerCACertificateFound(CurrentCertificate,
                        CACerts.getEntries(K).getCertificate(),
                        CACerts.getEntries(K).getTrusted())) {
                        CACerts.remove(K);
                        --K;
                      }
                    }
                    if (CACerts.getCount() != 0) {
                      nestedVars.self.getDefaultLogger()
                        .addLogEntry(SBStrUtils.intToStr(CACerts.getCount()) +
                        " CA certificate(s) have been found:");
                      final int fpcBreakCond1 = CACerts.getCount()-1;
                      if (!(fpcBreakCond1 < 0)) {
                        K = -1;
                        do {
                          K++;
                          if (!CACerts.getEntries(K).getTrusted()) {
                            Sfx = "";
                          } else {
                            Sfx = " (trusted)";
                          }
                          nestedVars.self.getDefaultLogger()
                            .addLogEntry("  - " +
                            SBCertValidator.getCertIdentifierForLogger(CACerts.getEntries(K).getCertificate()) +
                            Sfx);
                        } while (fpcBreakCond1 != K);
                      }
                    } else {
                      nestedVars.self.getDefaultLogger()
                        .addLogEntry("No CA certificates have been found");
                      CACertificate = null;
                      {
                        final TElX509Certificate[] fpcBuf2 = new TElX509Certificate[1];
                        fpcBuf2[0] = CACertificate;
                        nestedVars.self.triggerCACertificateNeeded(CurrentCertificate,fpcBuf2);
                        CACertificate = fpcBuf2[0];
                      }
                      // A CA supplied by the event is kept for later lookups and runs in
                      // FCachedCACertificates.
                      if (CACertificate != null) {
                        FCachedCACertificates.add(CACertificate, false);
                      }
                      // The entry is added even when it is null, so the missing CA is reported
                      // with bit 32 in the pair loop.
                      CACerts.add(CACertificate, false, true);
                    }
                  } else {
                    CACertificate = null;
                    CACerts.add(null, false, false);
                    nestedVars.self.getDefaultLogger()
                      .addLogEntry("Certificate is self-signed or trusted, no chain validation will be performed");
                  }
                } else {
                  CACertificate = null;
                  CACerts.add(null, false, false);
                  nestedVars.self.getDefaultLogger()
                    .addLogEntry("Certificate is self-signed or trusted, no chain validation will be performed");
                }
                if (CACerts.getCount() == 0) {
                  nestedVars.self.getDefaultLogger()
                    .addLogEntry("WARNING: Inconsistent state reached. CA list is empty while it shouldn't.");
                }
                final int fpcBreakCond1 = CACerts.getCount()-1;
                if (!(fpcBreakCond1 < 0)) {
                  K = -1;
                  do {
                    K++;
                    CACertificate = CACerts.getEntries(K).getCertificate();
                    nestedVars.self.getDefaultLogger()
                      .addLogEntry("Processing CA certificate " + SBStrUtils.intToStr(
                      K + 1) + " of " + SBStrUtils.intToStr(CACerts.getCount()) + " (" +
                      SBCertValidator.getCertIdentifierForLogger(CACertificate) + ")");
                    // Each pair starts from the certificate's own verdict, so earlier findings
                    // such as dates or blocking carry into every pair.
                    LocalValidity = CAValidity;
                    LocalReason = CAReason;
                    nestedVars.self.triggerBeforeValidation(CurrentCertificate, CACertificate);
                    nestedVars.self.getDefaultLogger()
                      .certificateValidationBegin(CurrentCertificate, CACertificate, LocalValidity, LocalReason);
                    if (CACertificate == null) {
                      nestedVars.self.getDefaultLogger()
                        .addLogEntry("CA entry is NULL, meaning this certificate is either self-signed (OK), or we were unable to retrieve a CA certificate for it (not that good)");
                    } else {
                      // The CA entry's trust flag replaces the certificate's, so from here on
                      // Trusted describes the CA of this pair.
                      TSBBoolean.assign(CACerts.getEntries(K).getTrusted()).fpcDeepCopy(Trusted);
                      if (!TSBBoolean.assign(Trusted)) {
                        nestedVars.self.getDefaultLogger()
                          .addLogEntry("The processed CA certificate is not explicitly trusted");
                      } else {
                        nestedVars.self.getDefaultLogger()
                          .addLogEntry("The processed CA certificate is explicitly trusted");
                      }
                    }
                    if (!SkipCheck) {
                      if (!CurrentCertificate.getSelfSigned()) {
                        if (CACertificate != null) {
                          // Bit 32 from an earlier missing-CA result is cleared once a CA is
                          // present.
                          LocalReason = LocalReason & ~32;
                          nestedVars.self.getDefaultLogger()
                            .addLogEntry("Checking CA certificate extensions");
                          // Extensions are checked before the signature; an extension failure sets
                          // bit 64, and the signature is then not verified.
                          ExtnsOK = validateCAExtensions(nestedVars,CurrentCertificate,CACertificate);
                          if (!ExtnsOK) {
                            LocalValidity = TSBCertificateValidity.cvInvalid;
                            LocalReason = LocalReason | 64;
                          } else {
                            if (!CurrentCertificate.validateWithCA(CACertificate)) {
                              nestedVars.self.getDefaultLogger()
                                .addLogEntry("Certificate signature is invalid");
                              LocalReason = LocalReason | 16;
                              LocalValidity = TSBCertificateValidity.cvInvalid;
                            }
                          }
                        } else {
                          // No CA means cvInvalid with bit 32, and the next level gets no entry
                          // for this pair.
                          nestedVars.self.getDefaultLogger()
                            .addLogEntry("CA certificate not found for this certificate, can\'t proceed with chain validation");
                          nestedVars.self.getDefaultLogger()
                            .addLogEntry("(certificate expected: " + CurrentCertificate.getIssuerRDN().saveToDNString() + ")");
                          LocalValidity = TSBCertificateValidity.cvInvalid;
                          LocalReason = LocalReason | 32;
                        }
                      } else {
                        nestedVars.self.getDefaultLogger()
                          .addLogEntry("Certificate is self-signed and is a CA for itself");
                        // A self-signed certificate is its own CA. It ends as cvSelfSigned unless
                        // it is trusted or FImplicitlyTrustSelfSignedCertificates is set.
                        CACertificate = CurrentCertificate;
                        if (!CurrentCertificate.validate()) {
                          nestedVars.self.getDefaultLogger()
                            .addLogEntry("Certificate signature is invalid");
                          LocalReason = LocalReason | 16;
                          LocalValidity = TSBCertificateValidity.cvInvalid;
                        } else {
                          nestedVars.self.getDefaultLogger()
                            .addLogEntry("Certificate signature is OK");
                          if (!TSBBoolean.assign(Trusted)) {
                            LocalValidity = TSBCertificateValidity.cvSelfSigned;
                          } else {
                            LocalValidity = TSBCertificateValidity.cvOk;
                          }
                        }
                        if (FImplicitlyTrustSelfSignedCertificates &&
                          LocalValidity == TSBCertificateValidity.cvSelfSigned) {
                          LocalValidity = TSBCertificateValidity.cvOk;
                        }
                      }
                      // Revocation is checked for issued certificates, and for self-signed ones
                      // only with FForceRevocationCheckForRoot; CrlExists and OcspExists are reset
                      // for each pair.
                      if (!CurrentCertificate.getSelfSigned() ||
                        FForceRevocationCheckForRoot) {
                        nestedVars.self.getDefaultLogger()
                          .addLogEntry("Running revocation check");
                        TSBBoolean.assign(false).fpcDeepCopy(CrlExists);
                        TSBBoolean.assign(false).fpcDeepCopy(OcspExists);
                        if (FRevocationCheckPreference.fpcOrdinal() == 1) {
                          nestedVars.self.getDefaultLogger()
                            .addLogEntry("Revocation check preference: OCSP then CRL");
                          if (getCheckOCSP() &&
                            (LocalValidity != TSBCertificateValidity.cvInvalid ||
                            FValidateInvalidCertificates)) {
                            final TSBCertificateValidity[] fpcBuf2 = new TSBCertificateValidity[1];
                            system.fpc_initialize_array_object(fpcBuf2,0,TSBCertificateValidity.cvOk);
                            fpcBuf2[0] = LocalValidity;
                            final int[] fpcBuf3 = new int[1];
                            fpcBuf3[0] = LocalReason;
                            nestedVars.self
                              .performOCSPCheck(AdditionalCertificates,CurrentCertificate,CACertificate,ValidityMoment,fpcBuf2,fpcBuf3,OcspExists);
                            LocalValidity = fpcBuf2[0];
                            LocalReason = fpcBuf3[0];
                          }
                          // With OCSP first, CRLs are consulted when no OCSP source existed or
                          // OCSP set bit 256.
                          if (TSBBoolean.not(OcspExists) || (LocalReason & 256) == 256) {
                            nestedVars.self.getDefaultLogger()
                              .addLogEntry("OCSP check was not possible or unsuccessful, proceeding with CRL check");
                            if (getCheckCRL() && (LocalValidity != TSBCertificateValidity.cvInvalid
                              || FValidateInvalidCertificates)) {
                              final TSBCertificateValidity[] fpcBuf3 = new TSBCertificateValidity[1];
                              system.fpc_initialize_array_object(fpcBuf3,0,TSBCertificateValidity.cvOk);
                              fpcBuf3[0] = LocalValidity;
                              final int[] fpcBuf4 = new int[1];
                              fpcBuf4[0] = LocalReason;
                              nestedVars.self
                                .performCRLCheck(AdditionalCertificates,CurrentCertificate,CACertificate,ValidityMoment,fpcBuf3,fpcBuf4,CrlExists);
                              LocalValidity = fpcBuf3[0];
                              LocalReason = fpcBuf4[0];
                            }
                          }
                        } else if (FRevocationCheckPreference.fpcOrdinal() == 0) {
                          nestedVars.self.getDefaultLogger()
                            .addLogEntry("Revocation check preference: CRL then OCSP");
                          if (getCheckCRL() && (LocalValidity != TSBCertificateValidity.cvInvalid
                            || FValidateInvalidCertificates)) {
                            final TSBCertificateValidity[] fpcBuf4 = new TSBCertificateValidity[1];
                            system.fpc_initialize_array_object(fpcBuf4,0,TSBCertificateValidity.cvOk);
                            fpcBuf4[0] = LocalValidity;
                            final int[] fpcBuf5 = new int[1];
                            fpcBuf5[0] = LocalReason;
                            nestedVars.self
                              .performCRLCheck(AdditionalCertificates,CurrentCertificate,CACertificate,ValidityMoment,fpcBuf4,fpcBuf5,CrlExists);
                            LocalValidity = fpcBuf4[0];
                            LocalReason = fpcBuf5[0];
                          }
                          // With CRL first, OCSP is consulted when no CRL was expected or CRL
                          // checking set bit 128.
                          if (TSBBoolean.not(CrlExists) || (LocalReason & 128) == 128) {
                            nestedVars.self.getDefaultLogger()
                              .addLogEntry("CRL check was not possible or unsuccessful, proceeding with OCSP check");
                            if (getCheckOCSP() &&
                              (LocalValidity != TSBCertificateValidity.cvInvalid ||
                              FValidateInvalidCertificates)) {
                              final TSBCertificateValidity[] fpcBuf5 = new TSBCertificateValidity[1];
                              system.fpc_initialize_array_object(fpcBuf5,0,TSBCertificateValidity.cvOk);
                              fpcBuf5[0] = LocalValidity;
                              final int[] fpcBuf6 = new int[1];
                              fpcBuf6[0] = LocalReason;
                              nestedVars.self
                                .performOCSPCheck(AdditionalCertificates,CurrentCertificate,CACertificate,ValidityMoment,fpcBuf5,fpcBuf6,OcspExists);
                              LocalValidity = fpcBuf5[0];
                              LocalReason = fpcBuf6[0];
                            }
                          }
                        } else if (FRevocationCheckPreference.fpcOrdinal() == 2) {
                          // With both, each check runs when enabled, but the second is skipped
                          // once the first made the pair invalid, unless invalid certificates are
                          // still evaluated.
                          nestedVars.self.getDefaultLogger()
                            .addLogEntry("Revocation check preference: CRL and OCSP");
                          if (getCheckCRL() && (LocalValidity != TSBCertificateValidity.cvInvalid
                            || FValidateInvalidCertificates)) {
                            final TSBCertificateValidity[] fpcBuf6 = new TSBCertificateValidity[1];
                            system.fpc_initialize_array_object(fpcBuf6,0,TSBCertificateValidity.cvOk);
                            fpcBuf6[0] = LocalValidity;
                            final int[] fpcBuf7 = new int[1];
                            fpcBuf7[0] = LocalReason;
                            nestedVars.self
                              .performCRLCheck(AdditionalCertificates,CurrentCertificate,CACertificate,ValidityMoment,fpcBuf6,fpcBuf7,CrlExists);
                            LocalValidity = fpcBuf6[0];
                            LocalReason = fpcBuf7[0];
                          }
                          if (getCheckOCSP() &&
                            (LocalValidity != TSBCertificateValidity.cvInvalid ||
                            FValidateInvalidCertificates)) {
                            final TSBCertificateValidity[] fpcBuf7 = new TSBCertificateValidity[1];
                            system.fpc_initialize_array_object(fpcBuf7,0,TSBCertificateValidity.cvOk);
                            fpcBuf7[0] = LocalValidity;
                            final int[] fpcBuf8 = new int[1];
                            fpcBuf8[0] = LocalReason;
                            nestedVars.self
                              .performOCSPCheck(AdditionalCertificates,CurrentCertificate,CACertificate,ValidityMoment,fpcBuf7,fpcBuf8,OcspExists);
                            LocalValidity = fpcBuf7[0];
                            LocalReason = fpcBuf8[0];
                          }
                        }
                        // Applies only when neither check is mandatory on its own. Example: a CRL
                        // was expected and failed (bit 128) with no OCSP source, giving cvInvalid;
                        // if OCSP also existed and succeeded, the pair keeps its result, and only
                        // both sources failing makes it invalid.
                        if (!FMandatoryCRLCheck && !FMandatoryOCSPCheck && FMandatoryRevocationCheck) {
                          if ((TSBBoolean.and(CrlExists, TSBBoolean.not(OcspExists)) &&
                            (LocalReason & 128) == 128) ||
                            (TSBBoolean.and(OcspExists, TSBBoolean.not(CrlExists)) &&
                            (LocalReason & 256) == 256)) {
                            LocalValidity = TSBCertificateValidity.cvInvalid;
                            nestedVars.self.getDefaultLogger()
                              .addLogEntry("Failed to retrieve adequate revocation information");
                          } else if (TSBBoolean.and(OcspExists, CrlExists)) {
                            if ((LocalReason & 128) == 128 && (LocalReason & 256) == 256) {
                              LocalValidity = TSBCertificateValidity.cvInvalid;
                              nestedVars.self.getDefaultLogger()
                                .addLogEntry("Failed to retrieve adequate revocation information");
                            }
                          }
                        }
                        nestedVars.self.getDefaultLogger()
                          .addLogEntry("Revocation check completed");
                      }
                    }
                    // A pair continues to the next level only if it is cvOk or complete chain
                    // validation was requested; the after-validation event can change this.
                    TSBBoolean.assign(LocalValidity == TSBCertificateValidity.cvOk || CompleteChainValidation).fpcDeepCopy(DoContinueLocal);
                    // For a self-signed certificate the CA was set to itself above. Resetting it
                    // to null means the next level gets no entry for it, because appendResults
                    // drops entries without a certificate.
                    if (CurrentCertificate == CACertificate) {
                      CACertificate = null;
                    }
                    nestedVars.self.getDefaultLogger()
                      .certificateValidationEnd(CurrentCertificate, CACertificate, LocalValidity, LocalReason);
                    {
                      final TSBCertificateValidity[] fpcBuf8 = new TSBCertificateValidity[1];
                      system.fpc_initialize_array_object(fpcBuf8,0,TSBCertificateValidity.cvOk);
                      fpcBuf8[0] = LocalValidity;
                      final int[] fpcBuf9 = new int[1];
                      fpcBuf9[0] = LocalReason;
                      nestedVars.self
                        .triggerAfterValidation(CurrentCertificate,CACertificate,fpcBuf8,fpcBuf9,DoContinueLocal);
                      LocalValidity = fpcBuf8[0];
                      LocalReason = fpcBuf9[0];
                    }
                    // The CA is stored, not the current certificate, because these entries become
                    // the next level's certificates.
                    LocalCAValidationResults.add(CACertificate, LocalValidity, LocalReason, TSBBoolean.assign(Trusted), TSBBoolean.assign(DoContinueLocal), true);
                  } while (fpcBreakCond1 != K);
                }
                {
                  final TSBCertificateValidity[] fpcBuf9 = new TSBCertificateValidity[1];
                  system.fpc_initialize_array_object(fpcBuf9,0,TSBCertificateValidity.cvOk);
                  fpcBuf9[0] = CAValidity;
                  final int[] fpcBuf10 = new int[1];
                  fpcBuf10[0] = CAReason;
                  // filterResults turns the pairs into this certificate's verdict and removes
                  // pairs that should not continue.
                  nestedVars.self
                    .filterResults(LocalCAValidationResults,CurrentCertificate,CompleteChainValidation,fpcBuf9,fpcBuf10,Trusted,DoContinue);
                  CAValidity = fpcBuf9[0];
                  CAReason = fpcBuf10[0];
                }
                // The certificate's verdict joins the level's results, which are merged after all
                // certificates of the level are done.
                LevelValidationResults.add(CurrentCertificate, CAValidity, CAReason, TSBBoolean.assign(Trusted), TSBBoolean.assign(DoContinue), false);
                final int strategy = FCrossCertificationValidationStrategy.fpcOrdinal();
                // Under strategies 1 and 3 a non-OK certificate ends the whole run with its
                // verdict, unless complete chain validation was requested.
                if (CAValidity != TSBCertificateValidity.cvOk &&
                  (strategy == 1 || strategy == 3) &&
                  !CompleteChainValidation) {
                  nestedVars.self
                    .getDefaultLogger()
                    .addLogEntry("Current level CA validity is not OK. Current processing strategy instructs us to terminate the validation process.");
                  Validity[0] = CAValidity;
                  Reason[0] = CAReason;
                  CAValidationResults.clear();
                  TerminateValidation = true;
                } else {
                  if (TSBBoolean.and(CAValidity == TSBCertificateValidity.cvOk, Trusted)) {
                    nestedVars.self
                      .getDefaultLogger()
                      .addLogEntry("At least one CA certificate is trusted");
                    // Forced or requested complete validation records the trusted verdict as
                    // TrustedValidity and keeps walking instead of stopping.
                    if (FForceCompleteChainValidationForTrusted || CompleteChainValidation) {
                      nestedVars.self
                        .getDefaultLogger()
                        .addLogEntry("But we are instructed to continue the validation until the whole chain is processed");
                      TrustedValidity = CAValidity;
                      TrustedReason = CAReason;
                    } else if (strategy != 0 && strategy != 2 && strategy != 3) {
                      // strategies 0, 2 and 3 stop at a trusted CA
                      nestedVars.self
                        .getDefaultLogger()
                        .addLogEntry("But we are instructed to continue the validation until the whole chain is processed");
                      TrustedValidity = CAValidity;
                      TrustedReason = CAReason;
                    } else {
                      nestedVars.self
                        .getDefaultLogger()
                        .addLogEntry("We are instructed not to perform chain validation for it");
                      Validity[0] = CAValidity;
                      Reason[0] = CAReason;
                      CAValidationResults.clear();
                      TerminateValidation = true;
                    }
                  }
                }
                nestedVars.self
                  .getDefaultLogger()
                  .certificateProcessingEnd(CurrentCertificate, CAValidity, CAReason);
                // DoContinue is handed to the after-processing event, which may stop the run or
                // keep it going.
                TSBBoolean.assign(!TerminateValidation).fpcDeepCopy(DoContinue);
                {
                  final TSBCertificateValidity[] fpcBuf10 = new TSBCertificateValidity[1];
                  system.fpc_initialize_array_object(fpcBuf10,0,TSBCertificateValidity.cvOk);
                  fpcBuf10[0] = CAValidity;
                  final int[] fpcBuf11 = new int[1];
                  fpcBuf11[0] = CAReason;
                  nestedVars.self
                    .triggerAfterProcessing(CurrentCertificate,fpcBuf10,fpcBuf11,DoContinue);
                  CAValidity = fpcBuf10[0];
                  CAReason = fpcBuf11[0];
                }
                TerminateValidation = TSBBoolean.not(DoContinue);
                // The verdict is cached after the event, so the cache holds whatever the handler
                // left.
                if (FCacheValidationResults) {
                  nestedVars.self
                    .addCertificateToCache(CurrentCertificate,ValidityMoment,CAValidity,CAReason);
                }
                if (TerminateValidation) {
                  nestedVars.self
                    .getDefaultLogger()
                    .addLogEntry("Terminating CA validation loop");
                  break;
                }
                // Continuing CAs are queued for the next level; null CAs from self-signed or
                // unresolved pairs are dropped there.
                nestedVars.self
                  .appendResults(LocalCAValidationResults,CAValidationResults);
              } while (fpcBreakCond0 != I1);
            }
            nestedVars.self
              .getDefaultLogger()
              .addLogEntry("Finished processing tree level #" +
              SBStrUtils.intToStr(nestedVars.CurrPathLen));
            nestedVars.self
              .getDefaultLogger()
              .addLogEntry("Generating cumulative \'per-level\' results out of " +
              SBStrUtils.intToStr(LevelValidationResults.getCount()) +
              " individual results");
            {
              final TSBCertificateValidity[] fpcBuf11 = new TSBCertificateValidity[1];
              system.fpc_initialize_array_object(fpcBuf11,0,TSBCertificateValidity.cvOk);
              fpcBuf11[0] = CAValidity;
              final int[] fpcBuf12 = new int[1];
              fpcBuf12[0] = CAReason;
              // The whole level is merged by the same strategy rules; with one entry the level
              // verdict is that entry's verdict.
              nestedVars.self
                .filterResults(LevelValidationResults,null,CompleteChainValidation,fpcBuf11,fpcBuf12,Trusted,DoContinue);
              CAValidity = fpcBuf11[0];
              CAReason = fpcBuf12[0];
            }
            nestedVars.self
              .getDefaultLogger()
              .addLogEntry("Level validity is " +
              nestedVars.self.getDefaultLogger().getValidityString(CAValidity) +
              ", reason is " +
              nestedVars.self.getDefaultLogger().getValidityReasonString(CAReason) +
              "; flagging that as interim final validity.");
            // For the leaf level the verdict is taken as it is. At higher levels a failing CA
            // turns an OK result into cvChainUnvalidated and its reason bits are ORed in. Example:
            // leaf cvOk, CA level invalid with bit 16, gives cvChainUnvalidated with 16.
            if (Certificate != CurrentCertificate) {
              if (Validity[0] == TSBCertificateValidity.cvOk &&
                CAValidity != TSBCertificateValidity.cvOk) {
                Validity[0] = TSBCertificateValidity.cvChainUnvalidated;
              }
              if (CAReason != 0) {
                Reason[0] = CAReason | Reason[0];
              }
            } else {
              Validity[0] = CAValidity;
              Reason[0] = CAReason;
            }
            if (TerminateValidation) {
              nestedVars.self
                .getDefaultLogger()
                .addLogEntry("Terminating main validation loop");
              break;
            }
            // The CA list built here becomes the next level's list, and the old list is reused as
            // the next accumulator after being cleared at the top of the loop.
            TmpValidationResults = CurrentValidationResults;
            CurrentValidationResults = CAValidationResults;
            CAValidationResults = TmpValidationResults;
            nestedVars.CurrPathLen++;
            nestedVars.self
              .getDefaultLogger()
              .addLogEntry("Proceeding to tree level #" +
              SBStrUtils.intToStr(nestedVars.CurrPathLen) + " with " +
              SBStrUtils.intToStr(CurrentValidationResults.getCount()) +
              " certificates");
          }
          // After the walk, a trusted level that was cvOk can still decide the result: strategies
          // 0, 2 and 3 adopt it outright, and the others do so only if the final result is cvOk or
          // cvChainUnvalidated.
          if (TrustedValidity == TSBCertificateValidity.cvOk) {
            nestedVars.self
              .getDefaultLogger()
              .addLogEntry("One of intermediary CA certificates is trusted, checking if we can pass that as the final validation result");
            final int strategy = getCrossCertificationValidationStrategy().fpcOrdinal();
            if (strategy != 0 && strategy != 2 && strategy != 3) {
              if (Validity[0] == TSBCertificateValidity.cvOk || Validity[0] ==
                TSBCertificateValidity.cvChainUnvalidated) {
                Validity[0] = TrustedValidity;
                Reason[0] = TrustedReason;
                nestedVars.self
                  .getDefaultLogger()
                  .addLogEntry("Yes, the chosen strategy and final validity allow us to do that");
              }
            } else {
              Validity[0] = TrustedValidity;
              Reason[0] = TrustedReason;
              nestedVars.self
                .getDefaultLogger()
                .addLogEntry("Yes, the chosen strategy allows us to do that");
            }
          }
        } finally {
          // The certificate leaves the stack on every exit, so a later validation of it is not
          // mistaken for recursion.
          FValidationStack.remove(Certificate);
          Object[] os = new Object[1];
          os[0] = CurrentValidationResults;
          SBUtils.freeAndNil(os);
          CurrentValidationResults = (TElX509ChainEntryValidationResultList) os[0];
          Object[] os1 = new Object[1];
          os1[0] = LevelValidationResults;
          SBUtils.freeAndNil(os1);
          LevelValidationResults = (TElX509ChainEntryValidationResultList) os1[0];
          Object[] os2 = new Object[1];
          os2[0] = LocalCAValidationResults;
          SBUtils.freeAndNil(os2);
          LocalCAValidationResults = (TElX509ChainEntryValidationResultList) os2[0];
          Object[] os3 = new Object[1];
          os3[0] = CAValidationResults;
          SBUtils.freeAndNil(os3);
          CAValidationResults = (TElX509ChainEntryValidationResultList) os3[0];
          Object[] os4 = new Object[1];
          os4[0] = CACerts;
          SBUtils.freeAndNil(os4);
          CACerts = (TElX509CACertificateList) os4[0];
        }
      } else {
        Validity[0] = TSBCertificateValidity.cvStorageError;
      }
    } else {
      Validity[0] = TSBCertificateValidity.cvStorageError;
    }
  }

/**
 * The class performing X.509 certificate validation.
 */

	public static final boolean validateCAExtensions(TSBCertValidatorInternalValidateVars frame, TElX509Certificate Cert, TElX509Certificate CACert)
	{
		// Checks that CACert may issue Cert. All three checks run, so every violation is logged,
		// and any one of them makes the result false. Each applies only to CA certificates of
		// version 3 or later and can be switched off by its Ignore setting.
		boolean result = false;
		result = true;

		//Basic constraints extension (only for v3 CA certificates):
		//1. the basic constraints extension should be present in the certificate
		//   and marked as critical
		//2. it should be a CA certificate
		//3. if the pathLenConstraint field is present and its value is less
		//   than CurrPathLen, the constraints are violated
		if (!frame.self.getIgnoreCABasicConstraints() && (CACert.getVersion() & 0xff) >= 3)
		{
			// The basic constraints extension must be included, critical, and mark the certificate
			// as a CA.
			if (((CACert.getExtensions().getIncluded() & 0x100) != 0x100) || (!(CACert.getExtensions().getBasicConstraints().getCritical())) || (!(CACert.getExtensions().getBasicConstraints().getCA())))
			{
				result = false;
			}
			else  if ((CACert.getExtensions().getBasicConstraints().getPathLenConstraint() != 0xFFFFFFFF) && (CACert.getExtensions().getBasicConstraints().getPathLenConstraint() < frame.CurrPathLen))
			{
				// 0xFFFFFFFF as an int is -1, meaning no path length limit. Example: a CA with
				// path length 0 passes as the leaf's issuer at level 0, but fails as an
				// intermediate's issuer at level 1.
				result = false;
			}
			if (!(result))
			{
				frame.self.getDefaultLogger().addLogEntry("Basic constraints are violated");
			}
		}

		//If the CA certificate contains the name constraints extension, the
		//subject name and alternative names of the certificate should be
		//acceptable by these constraints
		if (!(frame.self.FIgnoreCANameConstraints) && (CACert.getVersion() & 0xff) >= 3)
		{
			if ((CACert.getExtensions().getIncluded() & 0x200) == 0x200)
			{
				// subject alternative name extension
				if ((Cert.getExtensions().getIncluded() & 0x40) != 0x40)
				{
					// frame.AltName carries the subject alternative names to areNamesAcceptable;
					// null means the certificate has none.
					frame.AltName = null;
				}
				else 
				{
					frame.AltName = Cert.getExtensions().getSubjectAlternativeName().getContent();
				}
				if (!CACert.getExtensions().getNameConstraints().areNamesAcceptable(Cert.getSubjectRDN(), frame.AltName))
				{
					result = false;
					frame.self.getDefaultLogger().addLogEntry("Name constraints are violated");
				}
			}
		}

		// the CA key should be allowed to sign certificates
		if (!(frame.self.getIgnoreCAKeyUsage()) && (CACert.getVersion() & 0xff) >= 3)
		{
			// A CA without a key usage extension passes this check; with one, it must allow
			// certificate signing.
			if ((CACert.getExtensions().getIncluded() & 0x04) == 0x04)
			{
				if (!CACert.getExtensions().getKeyUsage().getKeyCertSign())
				{
					result = false;
					frame.self.getDefaultLogger().addLogEntry("Key usage is violated");
				}
			}
		}

		return result;
	}

	/**
	 * Merges a list of chain-entry results into one verdict and trims the list to the entries that
	 * continue. An empty list gives cvChainUnvalidated with reason 32. Under strategy 3 only the
	 * first entry counts. Otherwise validities are counted and reasons ORed per validity:
	 * strategies 0 and 2 take the best validity present and drop non-OK entries, while strategy 1
	 * takes the worst and empties the list on failure.
	 */
	protected final void filterResults(TElX509ChainEntryValidationResultList ValidationResults, TElX509Certificate Certificate, boolean CompleteChainValidation, TSBCertificateValidity[] Validity, int[] Reason, TSBBoolean Trusted, TSBBoolean DoContinue)
	{
		int[] ValidityTotals = new int[5];
		int[] ReasonTotals = new int[5];
		String certText = "";
		TSBCertificateValidity validity = TSBCertificateValidity.cvOk;
		TSBCertificateValidity TrustedValidity = TSBCertificateValidity.cvOk;
		int TrustedReason = 0;
		boolean TrustedFound = false;

		// certText only decorates the log entries; a null certificate means a whole level is being
		// merged.
		if (Certificate == null)
		{
			certText = "";
		}
		else 
		{
			String[] certBuf0 = new String[1]; system.fpc_initialize_array_unicodestring(certBuf0, 0);
			String[] certBuf1 = certBuf0; certBuf1[0] = certText;
			String[] certParts = new String[3]; system.fpc_initialize_array_unicodestring(certParts, 0);
			String[] certPartsRef = certParts; String[] certPartsRef2 = certPartsRef; certPartsRef2[0] = " for certificate ("; certPartsRef2[1] = SBCertValidator.getCertIdentifierForLogger(Certificate); certPartsRef2[2] = ")"; system.fpc_unicodestr_concat_multi(certBuf1, certPartsRef); certText = certBuf1[0];
		}

		getDefaultLogger().addLogEntry(("Processing CA validation results") + (certText) + (" and getting cumulative validity figures"));
		getDefaultLogger().addLogEntry(("Total results to process: ") + (SBStrUtils.intToStr(ValidationResults.getCount())));

		if (ValidationResults.getCount() > 1)
		{
			getDefaultLogger().addLogEntry("This is a cross-certification scenario: several different CAs were found");

			getDefaultLogger().addLogEntry((SBCertValidator.crossCertificationValidationStrategyToStr(getCrossCertificationValidationStrategy())) + (" strategy will be applied to construct the final validation result if conflicting intermediary results are encountered"));
			// ordinal 3 is the 'no cross certification' strategy
			if (getCrossCertificationValidationStrategy().fpcOrdinal() == 3)
				getDefaultLogger().addLogEntry("As cross certification validation strategy is set to 'no cross certification', only the first CA validation result will be considered, and the rest will be discarded");

		}
		else if (ValidationResults.getCount() == 0)
		{
			getDefaultLogger().addLogEntry("The provided list is empty, meaning no CAs were found");

		}

		// An empty list also takes this branch under strategy 3, because entry 0 would not exist.
		if ((ValidationResults.getCount() < 1) || (getCrossCertificationValidationStrategy().fpcOrdinal() != 3))
		{
			if (ValidationResults.getCount() < 1)
			{
				Validity[0] = TSBCertificateValidity.cvChainUnvalidated;
				Reason[0] = 32;
			}

			TrustedFound = false;

			// Totals cover all five validity ordinals and start at zero on each call.
			for (int I = 0; I <= 4; I++)
			{
				validity = (TSBCertificateValidity) TSBCertificateValidity.fpcValueOf(I);
				ValidityTotals[validity.fpcOrdinal()] = 0;
				ReasonTotals[validity.fpcOrdinal()] = 0;
			}


			// Reason bits are combined with OR per validity. For example, two cvInvalid results with reasons 2
			// and 4 give ReasonTotals of 6 for cvInvalid.
			for (int I = 0, stop = ValidationResults.getCount() - 1; I <= stop; I++)
			{
				ValidityTotals[ValidationResults.getValidationResults(I).getValidity().fpcOrdinal()] += 1;
				ReasonTotals[ValidationResults.getValidationResults(I).getValidity().fpcOrdinal()] = ReasonTotals[ValidationResults.getValidationResults(I).getValidity().fpcOrdinal()] | ValidationResults.getValidationResults(I).getReason();
				// Only the first cvOk entry marked trusted is remembered.
				if ((ValidationResults.getValidationResults(I).getValidity() == TSBCertificateValidity.cvOk) && (ValidationResults.getValidationResults(I).getTrusted()) && (!(TrustedFound)))
				{
					// trusted certificate is met
					TrustedFound = true;
					TrustedValidity = ValidationResults.getValidationResults(I).getValidity();
					TrustedReason = ValidationResults.getValidationResults(I).getReason();
				}
			}

			int strategy = FCrossCertificationValidationStrategy.fpcOrdinal();
			if ((strategy == 0) || (strategy == 2))
			{
				// one valid CA is enough
				if (ValidityTotals[TSBCertificateValidity.cvOk.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvOk;
				else if (ValidityTotals[TSBCertificateValidity.cvInvalid.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvInvalid;
				else if (ValidityTotals[TSBCertificateValidity.cvSelfSigned.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvSelfSigned;
				else if (ValidityTotals[TSBCertificateValidity.cvChainUnvalidated.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvChainUnvalidated;
				else 
					Validity[0] = TSBCertificateValidity.cvStorageError;
				// Reason takes only the bits of results with the chosen validity. Example: one OK
				// entry with reason 0 and one invalid with reason 16 give cvOk with 0 under
				// strategies 0 and 2.
				Reason[0] = ReasonTotals[Validity[0].fpcOrdinal()];

				if (!(CompleteChainValidation))
				{
					// The index advances only when nothing was removed, because removing shifts
					// the next entry into the current slot.
					for (int I = 0; I <= ValidationResults.getCount() - 1; )
					{
						if (ValidationResults.getValidationResults(I).getValidity() != TSBCertificateValidity.cvOk)
							ValidationResults.remove(I);
						else 
							I++;
					}
				}
			}
			else if (strategy == 1)
			{
				// any failed CA makes the result fail
				if (ValidityTotals[TSBCertificateValidity.cvInvalid.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvInvalid;
				else if (ValidityTotals[TSBCertificateValidity.cvSelfSigned.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvSelfSigned;
				else if (ValidityTotals[TSBCertificateValidity.cvChainUnvalidated.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvChainUnvalidated;
				else if (ValidityTotals[TSBCertificateValidity.cvStorageError.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvStorageError;
				else if (ValidityTotals[TSBCertificateValidity.cvOk.fpcOrdinal()] > 0)
					Validity[0] = TSBCertificateValidity.cvOk;
				else 
					Validity[0] = TSBCertificateValidity.cvStorageError;
				// With strategy 1, the same two entries give cvInvalid with reason 16, and without
				// complete validation the list is emptied, so no CA continues.
				Reason[0] = ReasonTotals[Validity[0].fpcOrdinal()];

				if ((Validity[0] != TSBCertificateValidity.cvOk) && (!(CompleteChainValidation)))
				{
					ValidationResults.clear();
				}
			}

			// An OK verdict backed by a trusted OK entry takes that entry's reason and reports
			// Trusted; an OK verdict without one leaves Trusted as it was passed in.
			if (Validity[0] == TSBCertificateValidity.cvOk)
			{
				if (TrustedFound)
				{
					TSBBoolean.assign(true).fpcDeepCopy(Trusted);
					Validity[0] = TrustedValidity;
					Reason[0] = TrustedReason;
				}

			}
			// cleanup - we should remove all entries with DoContinue = false from list
			TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
			// DoContinue ends true only if a remaining entry continues, so an emptied list stops
			// the caller's walk.
			for (int I = 0; I <= ValidationResults.getCount() - 1; )
			{
				if (!(ValidationResults.getValidationResults(I).getDoContinue()))
					ValidationResults.remove(I);
				else 
				{
					I++;
					TSBBoolean.assign(true).fpcDeepCopy(DoContinue);
				}
			}
			getDefaultLogger().addLogEntry(("Validation results processing finished, leaving ") + (SBStrUtils.intToStr(ValidationResults.getCount())) + (" next-level CA entries"));

			String[] batchBuf0 = new String[1]; system.fpc_initialize_array_unicodestring(batchBuf0, 0);
			String[] batchBuf1 = batchBuf0; batchBuf1[0] = "";
			String[] batchParts = new String[8]; system.fpc_initialize_array_unicodestring(batchParts, 0);
			String[] batchPartsRef = batchParts; String[] batchPartsRef2 = batchPartsRef; batchPartsRef2[0] = "Cumulative validity for this batch "; batchPartsRef2[1] = getDefaultLogger().getValidityString(Validity[0]); batchPartsRef2[2] = ", reason: "; batchPartsRef2[3] = getDefaultLogger().getValidityReasonString(Reason[0]); batchPartsRef2[4] = ", trusted: "; batchPartsRef2[5] = SBCertValidator.boolToStr(TSBBoolean.assign(Trusted), true); batchPartsRef2[6] = ", continuing: "; batchPartsRef2[7] = SBCertValidator.boolToStr(TSBBoolean.assign(DoContinue), true); system.fpc_unicodestr_concat_multi(batchBuf1, batchParts);
			getDefaultLogger().addLogEntry(batchBuf1[0]);
		}
		else 
		{
			// only the first CA validation result is considered
			Validity[0] = ValidationResults.getValidationResults(0).getValidity();
			// Under strategy 3 the list is left as it is, so every entry whose DoContinue holds
			// still goes on to the next level.
			Reason[0] = ValidationResults.getValidationResults(0).getReason();
			TSBBoolean.assign(ValidationResults.getValidationResults(0).getTrusted()).fpcDeepCopy(Trusted);
			TSBBoolean.assign(ValidationResults.getValidationResults(0).getDoContinue()).fpcDeepCopy(DoContinue);

			getDefaultLogger().addLogEntry(("Cumulative validity for this set of results is ") + (getDefaultLogger().getValidityString(Validity[0])) + (", reason: ") + (getDefaultLogger().getValidityReasonString(Reason[0])) + (", trusted: ") + (SBCertValidator.boolToStr(TSBBoolean.assign(Trusted), true)) + (", continuing: ") + (SBCertValidator.boolToStr(TSBBoolean.assign(DoContinue), true)));
		}
	}



	/**
	 * Copies every entry that has a certificate into Total, dropping null CA placeholders so the
	 * next level holds only real certificates.
	 */
	protected final void appendResults(TElX509ChainEntryValidationResultList Piece, TElX509ChainEntryValidationResultList Total)
	{
		int I = 0;

		for (int _stop = Piece.getCount() - 1; _stop >= I; I++)
		{
			if (Piece.getValidationResults(I).getCertificate() != null)
				Total.add(Piece.getValidationResults(I).getCertificate(), Piece.getValidationResults(I).getValidity(), Piece.getValidationResults(I).getReason(), Piece.getValidationResults(I).getTrusted(), Piece.getValidationResults(I).getDoContinue(), true);

		}
	}

	/**
	 * Looks only at certificate entries of FValidationStack, comparing with equals so an equal
	 * copy also counts; CRLs and OCSP responses on the stack are ignored.
	 */
	protected final boolean certificatePresentInStack(TElX509Certificate Cert)
	{
		boolean result = false;
		int I = 0;

		result = false;
		for (int _stop = FValidationStack.getCount() - 1; _stop >= I; I++)
		{
			if (((TObject)(FValidationStack.getItem(I)) instanceof TElX509Certificate) && (((TElX509Certificate)(FValidationStack.getItem(I))).equals(Cert)))
			{
				result = true;
				return result;
			}

		}
		return result;
	}

	/**
	 * True only when the ocsp-no-check extension is included and the certificate is within its
	 * dates at the moment; an expired signer with the extension still gets its chain validated in
	 * validateOCSP.
	 */
	protected final boolean hasOCSPNoCheckExtension(TElX509Certificate Cert, Date ValidityMoment)
	{
		boolean result = false;
		TSBCertificateValidity CAValidity = TSBCertificateValidity.cvOk;
		int CAReason = 0;

		TSBCertificateValidity[] validityRef = new TSBCertificateValidity[1];
		validityRef[0] = CAValidity;
		int[] reasonRef = new int[1];
		reasonRef[0] = CAReason;
		checkValidityPeriod(Cert, ValidityMoment, validityRef, reasonRef);
		CAValidity = validityRef[0];
		CAReason = reasonRef[0];

		// OCSP no-check extension present and the certificate is within its validity period
		if ((Cert.getExtensions() != null) && ((Cert.getExtensions().getIncluded() & 0x1000000) == 0x1000000) && (CAValidity == TSBCertificateValidity.cvOk))
			result = true;
		else 
			result = false;

		return result;
	}

  /**
   * Initializes the certificate validator class instance.
   */
  public TElX509CertificateValidator(Context Ctx) {
    // Sets the defaults: both revocation checks on and mandatory, complete chain validation for
    // trusted certificates, revocation checks for roots, result caching, a 60-second grace period,
    // and the smart cross-certification strategy. The three shared managers are obtained with
    // AddRef calls that Destroy balances.
    super();
    FOnCACertificateRetrieved = new TSBCACertificateRetrievedEvent();
    FOnCRLRetrieved = new TSBCRLRetrievedEvent();
    FOnCRLNeeded = new TSBCRLNeededEvent();
    FOnBeforeCertificateRetrieverUse = new TSBBeforeCertificateRetrieverUseEvent();
    FOnBeforeCRLRetrieverUse = new TSBBeforeCRLRetrieverUseEvent();
    FOnBeforeOCSPClientUse = new TSBBeforeOCSPClientUseEvent();
    FOnBeforeCertificateProcessing = new TSBBeforeCertificateProcessingEvent();
    FOnAfterCertificateProcessing = new TSBAfterCertificateProcessingEvent();
    FOnBeforeCertificateValidation = new TSBBeforeCertificateValidationEvent();
    FOnAfterCertificateValidation = new TSBAfterCertificateValidationEvent();
    FOnCACertificateNeeded = new TSBCACertificateNeededEvent();
    FOnCACertificateFound = new TSBCACertificateFoundEvent();
    FOnAfterCRLUse = new TSBAfterCRLUseEvent();
    FOnAfterOCSPResponseUse = new TSBAfterOCSPResponseUseEvent();
    FOnOCSPResponseSignerValid = new TSBOCSPResponseSignerValidEvent();
    FOnCRLError = new TSBCertificateValidatorCRLErrorEvent();
    FOnOCSPError = new TSBCertificateValidatorOCSPErrorEvent();
    FTrustedCertificates = new ArrayList();
    FBlockedCertificates = new ArrayList();
    FKnownCertificates = new ArrayList();
    FKnownCRLs = new ArrayList();
    FKnownOCSPResponses = new ArrayList();
    FChainCertificates = new TElMemoryCertStorage();
    FCachedCACertificates = new TElMemoryCertStorage();
    FUsedCertificates = new TElMemoryCertStorage();
    FUsedCRLs = new TElMemoryCRLStorage();
    FUsedOCSPResponses = new ArrayList();
    FCRLRetrievers = new ArrayList();
    FOCSPClients = new ArrayList();
    FCertificateRetrievers = new ArrayList();
    FCheckCRL = true;
    FCheckOCSP = true;
    FMandatoryCRLCheck = true;
    FMandatoryOCSPCheck = true;
    FMandatoryRevocationCheck = true;
    FCheckValidityPeriodForTrusted = true;
    FIgnoreCAKeyUsage = false;
    FIgnoreCABasicConstraints = false;
    FIgnoreCANameConstraints = false;
    FIgnoreRevocationKeyUsage = false;
    FIgnoreSSLKeyUsage = false;
    FIgnoreBadOCSPChains = false;
    FValidateInvalidCertificates = false;
    FForceCompleteChainValidationForTrusted = true;
    FForceRevocationCheckForRoot = true;
    FOfflineMode = false;
    FRevocationCheckPreference = TSBX509RevocationCheckPreference.rcpCheckBoth;
    FLookupCRLByNameIfDPNotPresent = false;
    // Platform API level 18 or later enables system storages; the storage itself is built later by
    // initializeAndroidStorages.
    setUseSystemStorages(android.os.Build.VERSION.SDK_INT >= 18);
    setIgnoreSystemTrust(false);
    FCRLManager = SBCRLStorage.crlManagerAddRef();
    FOCSPClientManager = SBOCSPClient.ocspClientManagerAddRef();
    FCertRetrieverManager = SBCertRetriever.certificateRetrieverManagerAddRef();
    FValidationStack = new ArrayList();
    FRevocationMomentGracePeriod = 60;
    FImplicitlyTrustSelfSignedCertificates = false;
    FPromoteLongOCSPResponses = false;
    FSkipSubjectNameIfAltNameExists = true;
    FLogger = null;
    FInternalLogger = new TElX509CertificateValidatorLogger();
    // Cached verdicts stay reusable for 300000 ms, five minutes, after they are produced.
    FCacheValidityTime = 300000;
    FCacheValidationResults = true;
    FCrossCertificationValidationStrategy = TSBX509CrossCertificationValidationStrategy.csvsSmart;
    this.FCtx = Ctx;
  }

  /**
   * Frees the Android storage and the validation stack, then the storages and pools, clears and
   * frees the Used lists, releases the three shared managers and frees the internal logger. Caller
   * storages in the trusted, known and blocked lists go only through their lists' clear methods.
   */
  @Override
  public void Destroy() {
    Object[] androidStorageRef = new Object[] { FAndroidStorage };
    SBUtils.freeAndNil(androidStorageRef);
    FAndroidStorage = (TElJavaCertStorage) androidStorageRef[0];
    Object[] validationStackRef = new Object[] { FValidationStack };
    SBUtils.freeAndNil(validationStackRef);
    FValidationStack = (ArrayList) validationStackRef[0];
    deleteStorages();
    deleteCRLRetrievers();
    deleteOCSPClients();
    deleteCertificateRetrievers();
    clearUsedValidationInfo();
    Object[] usedCertificatesRef = new Object[] { FUsedCertificates };
    SBUtils.freeAndNil(usedCertificatesRef);
    FUsedCertificates = (TElMemoryCertStorage) usedCertificatesRef[0];
    Object[] usedCRLsRef = new Object[] { FUsedCRLs };
    SBUtils.freeAndNil(usedCRLsRef);
    FUsedCRLs = (TElMemoryCRLStorage) usedCRLsRef[0];
    Object[] usedOCSPResponsesRef = new Object[] { FUsedOCSPResponses };
    SBUtils.freeAndNil(usedOCSPResponsesRef);
    FUsedOCSPResponses = (ArrayList) usedOCSPResponsesRef[0];
    // These Release calls balance the AddRef calls made in the constructor, so each instance must
    // be destroyed once.
    SBCRLStorage.crlManagerRelease();
    SBOCSPClient.ocspClientManagerRelease();
    SBCertRetriever.certificateRetrieverManagerRelease();
    Object[] internalLoggerRef = new Object[] { FInternalLogger };
    SBUtils.freeAndNil(internalLoggerRef);
    FInternalLogger = (TElX509CertificateValidatorLogger) internalLoggerRef[0];
    super.Destroy();
  }

  /**
   * Builds the system storage once per instance from the platform key store named AndroidKeyStore
   * and preloads its certificates. If anything is thrown, FAndroidStorage is left null and the
   * next validate call tries again.
   */
  public final void initializeAndroidStorages() {
    if (FAndroidStorage == null) {
      try {
        FAndroidStorage = new TElJavaCertStorage(FCtx);
        FAndroidStorage.setReadOnly(true);
        FAndroidStorage.getSystemStores().beginUpdate();
        FAndroidStorage.getSystemStores().add("AndroidKeyStore");
        FAndroidStorage.getSystemStores().endUpdate();
        FAndroidStorage.preloadCertificates();
      } catch (java.lang.Throwable e) {
        FAndroidStorage = null;
      }
    }
  }

  /**
   * Top-level entry point: records the moment for cache lookups, builds the system storage when it
   * is used, clears chain certificates and the Used lists, then runs internalValidate. Res
   * receives the result, and a null certificate gives cvStorageError.
   */
  public final void validate(TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, TElX509CertificateValidatorResult Res) {
    this.FCurrentValidityMoment = ValidityMoment;
    if (getUseSystemStorages()) {
      initializeAndroidStorages();
    }

    Res.Validity = TSBCertificateValidity.cvOk;
    Res.Reason = 0;
    FChainCertificates.clear();
    clearUsedValidationInfo();

    TSBCertificateValidity[] Validity = new TSBCertificateValidity[] { Res.Validity };
    int[] Reason = new int[] { Res.Reason };
    internalValidate(Certificate, AdditionalCertificates, CompleteChainValidation, ValidityMoment, Validity, Reason);
    Res.Validity = Validity[0];
    Res.Reason = Reason[0];
  }

  public final void validate(TElX509Certificate Certificate, TElX509CertificateValidatorResult Res) {
    // The short form validates at the current time, with no extra certificates and without
    // complete chain validation.
    validate(Certificate, null, false, new java.util.Date(), Res);
  }

  /**
   * Checks that an untrusted certificate suits e-mail protection, then runs validate. The address,
   * trimmed and lower-cased, must equal one RFC 822 name in the subject alternative names, and key
   * usage and extended key usage, when present, must allow signing and e-mail protection. Each
   * failure sets cvInvalid with bit 0x200 or 0x400 and fires the after-validation event, whose
   * DoContinue decides between stopping and going on to validate.
   */
  public final void validateForSMIME(TElX509Certificate Certificate, String EMailAddress, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, TElX509CertificateValidatorResult Res) {
    TSBBoolean DoContinue = new TSBBoolean();
    String Name = "";
    int index = 0;
    TElAlternativeNameExtension AltName = null;
    boolean Found = false;
    boolean SkipCheck = false;
    {

      Res.Validity = TSBCertificateValidity.cvOk;
      Res.Reason = 0;

      // Initializing android storages
      if (getUseSystemStorages()) {
        initializeAndroidStorages();
      }

      EMailAddress = SBStrUtils.stringToLower(SBStrUtils.stringTrim(EMailAddress));
      // An explicitly trusted certificate skips the address and key usage checks.
      if (!checkIfTrusted(Certificate)) {

        // Found starts true, so an empty address passes the name check.
        Found = true;
        if (((EMailAddress == null) ? 0 : EMailAddress.length()) != 0) {
          {
            // subject alternative name extension present
            if ((Certificate.getExtensions().getIncluded() & 0x40) == 0x40) {
              AltName = Certificate.getExtensions().getSubjectAlternativeName();
              if (AltName.getContent().getCount() > 0)
              {
                index = 0;
                do {
                  // findNameByType returns the index of the next name of that type from index on,
                  // or -1. index++ steps past a non-matching name, so every RFC 822 name is
                  // compared.
                  index = AltName.getContent().findNameByType(TSBGeneralName.gnRFC822Name, index);
                  if (index == -1)
                    break;

                  Found = false;
                  Name = AltName.getContent().getName(index).getRFC822Name();
                  Name = SBStrUtils.stringToLower(SBStrUtils.stringTrim(Name));
                  // A compare result of 0 means the strings are equal.
                  if (system.fpc_unicodestr_compare_equal(Name, EMailAddress) == 0) {
                    Found = true;
                    break;
                  }

                  index++;
                } while (!(index == -1));
              }
            }
          }
        }

        if (Found) {
          SkipCheck = false;
          // key usage extension present, but allows neither signing nor non-repudiation
          if (((Certificate.getExtensions().getIncluded() & 4) == 4) && (!(Certificate.getExtensions().getKeyUsage().getDigitalSignature()) && !(Certificate.getExtensions().getKeyUsage().getNonRepudiation()))) {
            {
              Res.Validity = TSBCertificateValidity.cvInvalid;
              Res.Reason = Res.Reason | 0x400;
              TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
              TSBCertificateValidity[] Validity = new TSBCertificateValidity[] { Res.Validity };
              int[] Reason = new int[] { Res.Reason };
              triggerAfterValidation(Certificate, null, Validity, Reason, DoContinue);
              Res.Validity = Validity[0];
              Res.Reason = Reason[0];
              if (TSBBoolean.not(DoContinue)) {
                return;
              }

              // After a key usage failure the handler allowed, the extended key usage check is
              // skipped, so at most one 0x400 event fires.
              SkipCheck = true;
            }
          }

          if (!(SkipCheck)) {
            // extended key usage extension present, but without e-mail protection
            if (((Certificate.getExtensions().getIncluded() & 0x800) == 0x800) && !(Certificate.getExtensions().getExtendedKeyUsage().getEmailProtection())) {
              {
                Res.Validity = TSBCertificateValidity.cvInvalid;
                Res.Reason = Res.Reason | 0x400;
                TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
                TSBCertificateValidity[] Validity = new TSBCertificateValidity[] { Res.Validity };
                int[] Reason = new int[] { Res.Reason };
                triggerAfterValidation(Certificate, null, Validity, Reason, DoContinue);
                Res.Validity = Validity[0];
                Res.Reason = Reason[0];
                if (TSBBoolean.not(DoContinue)) {
                  return;
                }
              }
            }
          }
        }

        if (!(Found)) {
          {
            Res.Validity = TSBCertificateValidity.cvInvalid;
            Res.Reason = Res.Reason | 0x200;
            TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
            TSBCertificateValidity[] Validity = new TSBCertificateValidity[] { Res.Validity };
            int[] Reason = new int[] { Res.Reason };
            triggerAfterValidation(Certificate, null, Validity, Reason, DoContinue);
            Res.Validity = Validity[0];
            Res.Reason = Reason[0];
            if (TSBBoolean.not(DoContinue)) {
              return;
            }
          }
        }
      }

      // validate resets Res to cvOk, so a failure above that the handler let continue is replaced
      // by the chain result.
      validate(Certificate, AdditionalCertificates, CompleteChainValidation, ValidityMoment, Res);
    }
  }

  /**
   * Same as the full form with InternalValidation false, so chain certificates and the Used lists
   * are reset.
   */
  public final void validateForSSL(TElX509Certificate Certificate, String DomainName, String IPAddress, TSBHostRole HostRole, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, TElX509CertificateValidatorResult Res) {
    validateForSSL(Certificate, DomainName, IPAddress, HostRole, AdditionalCertificates, CompleteChainValidation, ValidityMoment, false, Res);
  }

    /**
     * Checks that an untrusted certificate names the host and suits the TLS role, then runs
     * internalValidate. DNS alternative names are matched against the domain as given and in its
     * Punycode ASCII form, and IP alternative names byte by byte. The subject common name is used
     * when no alternative names exist, or when none matched and FSkipSubjectNameIfAltNameExists is
     * off. Key usage failures set 0x400 and a name mismatch 0x200, each followed by the
     * after-validation event.
     */
    public final void validateForSSL(TElX509Certificate Certificate, String DomainName, String IPAddress, TSBHostRole HostRole, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, boolean InternalValidation, TElX509CertificateValidatorResult Res)
    {
        TSBBoolean DoContinue = new TSBBoolean();
        String Name = "";
        byte[] IPAddressBuf = new byte[0];
        byte[] AltNameBuf = new byte[0];
        String DomainNamePCode = "";
        String ST = "";
        int i = 0;
        TElAlternativeNameExtension AltName = null;
        boolean HasSubjectAltName = false;
        boolean Found = false;
        boolean SkipCheck = false;
        FCurrentValidityMoment = ValidityMoment;
        Res.Validity = TSBCertificateValidity.cvOk;
        Res.Reason = 0;
        if (getUseSystemStorages())
        {
            initializeAndroidStorages();
        }

        // The Punycode form lets an internationalised host match an ASCII DNS name; it is built
        // from the trimmed input before lower-casing.
        DomainNamePCode = SBPunycode.toASCII(SBStrUtils.stringTrim(DomainName));
        DomainName = SBStrUtils.stringToLower(SBStrUtils.stringTrim(DomainName));
        IPAddress = SBStrUtils.stringToLower(SBStrUtils.stringTrim(IPAddress));
        if (!checkIfTrusted(Certificate))
        {
            // 0x40 marks an included subject alternative name extension
            if ((Certificate.getExtensions().getIncluded() & 0x40) != 64)
            {
                HasSubjectAltName = false;
            }
            else
            {
                HasSubjectAltName = true;
            }
            
            Found = false;
            if (HasSubjectAltName)
            {
                AltName = Certificate.getExtensions().getSubjectAlternativeName();
                if (AltName.getContent().getCount() > 0)
                {
                    if (!SBStrUtils.stringIsEmpty(DomainName))
                    {
                        i = 0;
                        do
                        {
                            i = AltName.getContent().findNameByType(TSBGeneralName.gnDNSName, i);
                            if (i != -1)
                            {
                                Name = AltName.getContent().getName(i).getDNSName();
                                ST = SBStrUtils.stringToLower(SBStrUtils.stringTrim(Name));
                                // domainNameMatchesCertSN compares the host with the certificate
                                // name; both the plain and the ASCII forms are tried.
                                if (SBStrUtils.domainNameMatchesCertSN(DomainName, ST) || SBStrUtils.domainNameMatchesCertSN(DomainNamePCode, ST))
                                {
                                    Found = true;
                                    break;
                                }
                                i++;
                            }
                        }
                        while (!(i == -1));
                    }
                    
                    if (!Found && !SBStrUtils.stringIsEmpty(IPAddress))
                    {
                        // Both addresses are converted to octets, so different textual forms of
                        // one address compare equal; an address that converts to nothing skips the
                        // IP check.
                        IPAddressBuf = SBX509Ext.ipAddressToOctets(IPAddress);
                        if ((IPAddressBuf != null ? IPAddressBuf.length : 0) != 0)
                        {
                            i = 0;
                            do
                            {
                                i = AltName.getContent().findNameByType(TSBGeneralName.gnIPAddress, i);
                                if (i != -1)
                                {
                                    AltNameBuf = SBX509Ext.ipAddressToOctets(AltName.getContent().getName(i).getIpAddress());
                                    if ((AltNameBuf != null ? AltNameBuf.length : 0) != 0)
                                    {
                                        Found = SBUtils.compareContent(IPAddressBuf, AltNameBuf);
                                        byte[][] v_AltNameBuf = new byte[][] { AltNameBuf };
                                        SBUtils.releaseArray(v_AltNameBuf);
                                        AltNameBuf = v_AltNameBuf[0];
                                        if (Found)
                                        {
                                            break;
                                        }
                                    }
                                    
                                    i++;
                                }
                            }
                            while (!(i == -1));
                            byte[][] v_IPAddressBuf = new byte[][] { IPAddressBuf };
                            SBUtils.releaseArray(v_IPAddressBuf);
                            IPAddressBuf = v_IPAddressBuf[0];
                        }
                        
                    }
                    
                }
                
            }
            
            // Example: with alternative names present and the default skip setting, a host that
            // matches only the common name is rejected with 0x200.
            if ((!FSkipSubjectNameIfAltNameExists && !Found) || (!HasSubjectAltName))
            {
                TName name;
                name = new TName();
                Certificate.getSubjectName().fpcDeepCopy(name);
                Name = name.CommonName;
                ST = SBStrUtils.stringToLower(SBStrUtils.stringTrim(Name));
                if (!SBStrUtils.stringIsEmpty(DomainName) && (SBStrUtils.domainNameMatchesCertSN(DomainName, ST) || SBStrUtils.domainNameMatchesCertSN(DomainNamePCode, ST)))
                {
                    Found = true;
                }
                else
                {
                    Found = false;
                }
                
                if (!Found && !SBStrUtils.stringIsEmpty(IPAddress))
                {
                    IPAddressBuf = SBX509Ext.ipAddressToOctets(IPAddress);
                    if ((IPAddressBuf != null ? IPAddressBuf.length : 0) != 0)
                    {
                        // The common name is also tried as an IP address in text form.
                        AltNameBuf = SBX509Ext.ipAddressToOctets(Name);
                        if ((AltNameBuf != null ? AltNameBuf.length : 0) != 0)
                        {
                            Found = SBUtils.compareContent(IPAddressBuf, AltNameBuf);
                            byte[][] v_AltNameBuf = new byte[][] { AltNameBuf };
                            SBUtils.releaseArray(v_AltNameBuf);
                            AltNameBuf = v_AltNameBuf[0];
                        }
                        
                        byte[][] v_IPAddressBuf = new byte[][] { IPAddressBuf };
                        SBUtils.releaseArray(v_IPAddressBuf);
                        IPAddressBuf = v_IPAddressBuf[0];
                    }
                    
                }
                
            }
            
            if (Found)
            {
                SkipCheck = false;
                // 4 marks an included key usage extension
                if (!FIgnoreSSLKeyUsage && ((Certificate.getExtensions().getIncluded() & 4) == 4) && (!Certificate.getExtensions().getKeyUsage().getDigitalSignature() || ((HostRole.fpcOrdinal() == 1) || (HostRole.fpcOrdinal() == 3)) && !Certificate.getExtensions().getKeyUsage().getKeyEncipherment() && !Certificate.getExtensions().getKeyUsage().getKeyAgreement()))
                {
                    Res.Validity = TSBCertificateValidity.cvInvalid;
                    Res.Reason |= 0x400;
                    TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
                    TSBCertificateValidity[] v_DoContinue = new TSBCertificateValidity[1];
                    system.fpc_initialize_array_object(v_DoContinue, 0, TSBCertificateValidity.cvOk);
                    v_DoContinue[0] = Res.Validity;
                    int[] v_Reason = new int[1];
                    v_Reason[0] = Res.Reason;
                    triggerAfterValidation(Certificate, null, v_DoContinue, v_Reason,
                    DoContinue);
                    Res.Validity = v_DoContinue[0];
                    Res.Reason = v_Reason[0];
                    if (TSBBoolean.not(DoContinue))
                    {
                        return;
                    }
                    
                    SkipCheck = true;
                }
                
                // 0x800 marks an included extended key usage extension
                if (!SkipCheck && !FIgnoreSSLKeyUsage && ((Certificate.getExtensions().getIncluded() & 0x800) == 2048) && (((HostRole.fpcOrdinal() == 1) || (HostRole.fpcOrdinal() == 3)) && !Certificate.getExtensions().getExtendedKeyUsage().getServerAuthentication() || ((HostRole.fpcOrdinal() == 2) || (HostRole.fpcOrdinal() == 3)) && !Certificate.getExtensions().getExtendedKeyUsage().getClientAuthentication()))
                {
                    Res.Validity = TSBCertificateValidity.cvInvalid;
                    Res.Reason |= 0x400;
                    TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
                    TSBCertificateValidity[] v_DoContinue = new TSBCertificateValidity[1];
                    system.fpc_initialize_array_object(v_DoContinue, 0, TSBCertificateValidity.cvOk);
                    v_DoContinue[0] = Res.Validity;
                    int[] v_Reason = new int[1];
                    v_Reason[0] = Res.Reason;
                    triggerAfterValidation(Certificate, null, v_DoContinue, v_Reason,
                    DoContinue);
                    Res.Validity = v_DoContinue[0];
                    Res.Reason = v_Reason[0];
                    if (TSBBoolean.not(DoContinue))
                    {
                        return;
                    }
                    
                }
                
            }
            
            if (!Found)
            {
                Res.Validity = TSBCertificateValidity.cvInvalid;
                Res.Reason |= 0x200;
                TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
                TSBCertificateValidity[] v_DoContinue = new TSBCertificateValidity[1];
                system.fpc_initialize_array_object(v_DoContinue, 0, TSBCertificateValidity.cvOk);
                v_DoContinue[0] = Res.Validity;
                int[] v_Reason = new int[1];
                v_Reason[0] = Res.Reason;
                triggerAfterValidation(Certificate, null, v_DoContinue, v_Reason,
                DoContinue);
                Res.Validity = v_DoContinue[0];
                Res.Reason = v_Reason[0];
                if (TSBBoolean.not(DoContinue))
                {
                    return;
                }
                
            }
            
        }
        
        // Res is reset here, so a failure the handler let continue is replaced by the chain
        // result.
        Res.Validity = TSBCertificateValidity.cvOk;
        Res.Reason = 0;
        // InternalValidation true keeps the chain certificates and Used lists of an enclosing run.
        if (!InternalValidation)
        {
            FChainCertificates.clear();
            clearUsedValidationInfo();
        }
        
        TSBCertificateValidity[] v_Validity = new TSBCertificateValidity[1];
        system.fpc_initialize_array_object(v_Validity, 0, TSBCertificateValidity.cvOk);
        v_Validity[0] = Res.Validity;
        int[] v_Reason = new int[1];
        v_Reason[0] = Res.Reason;
        internalValidate(Certificate, AdditionalCertificates, CompleteChainValidation, ValidityMoment, v_Validity,
        v_Reason);
        Res.Validity = v_Validity[0];
        Res.Reason = v_Reason[0];
    }

    /**
     * Requires a key usage extension allowing digital signature or non-repudiation, and an
     * extended key usage whose only purpose is time stamping; missing either extension fails. A
     * failure sets cvInvalid with 0x400 and fires the after-validation event. Unless the handler
     * stops the run, validate follows and resets Res. Unlike the SSL and S/MIME checks, trust is
     * not consulted first.
     */
    public final void validateForTimestamping(TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, TElX509CertificateValidatorResult Res)
    {
        TSBBoolean DoContinue = new TSBBoolean();
        boolean KUFine = false;
        Res.Validity = TSBCertificateValidity.cvOk;
        Res.Reason = 0;
        if (((Certificate.getExtensions().getIncluded() & 4) != 4) || !Certificate.getExtensions().getKeyUsage().getDigitalSignature() && !Certificate.getExtensions().getKeyUsage().getNonRepudiation() || ((Certificate.getExtensions().getIncluded() & 0x800) != 2048) || (Certificate.getExtensions().getExtendedKeyUsage().getTotalUsageCount() != 1) || !Certificate.getExtensions().getExtendedKeyUsage().getTimeStamping())
        {
            KUFine = false;
        }
        else
        {
            KUFine = true;
        }
        
        if (!KUFine)
        {
            Res.Validity = TSBCertificateValidity.cvInvalid;
            Res.Reason |= 0x400;
            TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
            TSBCertificateValidity[] v_DoContinue = new TSBCertificateValidity[1];
            system.fpc_initialize_array_object(v_DoContinue, 0, TSBCertificateValidity.cvOk);
            v_DoContinue[0] = Res.Validity;
            int[] v_Reason = new int[1];
            v_Reason[0] = Res.Reason;
            triggerAfterValidation(Certificate, null, v_DoContinue, v_Reason,
            DoContinue);
            Res.Validity = v_DoContinue[0];
            Res.Reason = v_Reason[0];
            if (TSBBoolean.not(DoContinue))
            {
                return;
            }
            
        }
        
        validate(Certificate, AdditionalCertificates, CompleteChainValidation, ValidityMoment, Res);
    }

    /**
     * Lists a caller storage once; a null storage or one already listed is ignored.
     */
    public final void addTrustedCertificates(TElCustomCertStorage Storage)
    {
        if (Storage != null)
        {
            if (FTrustedCertificates.indexOf(Storage) == -1)
            {
                FTrustedCertificates.add_2(Storage);
            }
            
        }
        
    }

    public final void clearTrustedCertificates()
    {
        FTrustedCertificates.clear();
    }

    /**
     * Same rule for blocked storages, which certificateIsBlocked reads during validation.
     */
    public final void addBlockedCertificates(TElCustomCertStorage Storage)
    {
        if (Storage != null)
        {
            if (FBlockedCertificates.indexOf(Storage) == -1)
            {
                FBlockedCertificates.add_2(Storage);
            }
            
        }
        
    }

    public final void clearBlockedCertificates()
    {
        FBlockedCertificates.clear();
    }

    /**
     * Same rule for known storages, searched by findCA and findSignerCertificate after trusted and
     * system storages.
     */
    public final void addKnownCertificates(TElCustomCertStorage Storage)
    {
        if (Storage != null)
        {
            if (FKnownCertificates.indexOf(Storage) == -1)
            {
                FKnownCertificates.add_2(Storage);
            }
            
        }
        
    }

    public final void clearKnownCertificates()
    {
        FKnownCertificates.clear();
    }

    /**
     * Same rule for known CRL storages, searched by retrieveCRLs.
     */
    public final void addKnownCRLs(TElCustomCRLStorage Storage)
    {
        if (Storage != null)
        {
            if (FKnownCRLs.indexOf(Storage) == -1)
            {
                FKnownCRLs.add_2(Storage);
            }
            
        }
        
    }

    public final void clearKnownCRLs()
    {
        FKnownCRLs.clear();
    }

    /**
     * Stores a new response filled by assign, which clearKnownOCSPResponses later frees;
     * duplicates are not filtered, unlike the storage adders.
     */
    public final void addKnownOCSPResponses(TElOCSPResponse Response)
    {
        TElOCSPResponse NewResponse = null;
        NewResponse = new TElOCSPResponse();
        NewResponse.assign(Response);
        FKnownOCSPResponses.add_2(NewResponse);
    }

    /**
     * Frees each stored response before emptying the list; an empty list gives a bound of -1 and
     * skips the loop.
     */
    public final void clearKnownOCSPResponses()
    {
        int i = 0;
        int tempVar_x1 = FKnownOCSPResponses.getCount() - 1;
        i = 0;
        if (tempVar_x1 >= i)
        {
            i--;
            do {
                i++;
                ((TElOCSPResponse) FKnownOCSPResponses.getItem(i)).Free();
            } while (!(tempVar_x1 <= i));
        }
        
        FKnownOCSPResponses.clear();
    }

    /**
     * Empties the process-wide cache shared by every validator instance, under its write lock.
     */
    public static void resetCertificateCache()
    {
        TElCacheCertStorage Cache = null;
        Cache = SBCertValidator.getCertificateCache();
        Cache.beginWrite();
        try
        {
            Cache.clear();
        }
        finally
        {
            Cache.endWrite();
        }
    }

    /**
     * Walks the shared cache from the last certificate to the first. Each result older than
     * CacheValidityTime ms before ClearMoment is removed, and so is every certificate left without
     * results; going backwards keeps the remaining indexes valid. Example with 300000 ms: a result
     * from T is removed for ClearMoment T+300001 ms but kept at exactly T+300000 ms.
     */
    public static void clearOutdatedCacheRecords(Date ClearMoment, int CacheValidityTime)
    {
        TElCacheCertStorage Cache = null;
        TElX509CachedCertificate Cert = null;
        TElX509CertificateValidationResult Res = null;
        int i = 0;
        int j = 0;
        Cache = SBCertValidator.getCertificateCache();
        Cache.beginWrite();
        try
        {
            // An empty cache returns at once; the finally still ends the write lock.
            if (Cache.getCount() == 0)
            {
                return;
            }
            
            i = Cache.getCount() - 1;
            if (i >= 0)
            {
                i++;
                do {
                    i--;
                    Cert = (TElX509CachedCertificate) (Cache.getCertificate(i));
                    // Both loops stop after handling index 0, so the first entry is processed as
                    // well.
                    if (Cert.getValidationResultCount() > 0)
                    {
                        j = Cert.getValidationResultCount() - 1;
                        if (j >= 0)
                        {
                            j++;
                            do {
                                j--;
                                Res = Cert.getValidationResults(j);
                                if (SBUtils.dateTimeCompare(ClearMoment, SBUtils.dateTimeAddMillis(Res.getLastValidatedTime(), CacheValidityTime)) > 0)
                                {
                                    Cert.removeValidationResult(j);
                                }
                                
                            } while (!(j <= 0));
                        }
                        
                    }
                    
                    // A certificate is removed only after all its results have been examined.
                    if (Cert.getValidationResultCount() == 0)
                    {
                        Cache.remove(i);
                    }
                    
                } while (!(i <= 0));
            }
            
        }
        finally
        {
            Cache.endWrite();
        }
    }

    /**
     * Returns the live storage, not a snapshot; the next top-level run clears it.
     */
    public TElMemoryCertStorage getUsedCertificates()
    {
        TElMemoryCertStorage result = null;
        result = FUsedCertificates;
        return result;
    }

    public TElMemoryCRLStorage getUsedCRLs()
    {
        TElMemoryCRLStorage result = null;
        result = FUsedCRLs;
        return result;
    }

    /**
     * Entries are copies owned by this validator and are freed by the next top-level run.
     */
    public ArrayList getUsedOCSPResponses()
    {
        ArrayList result = null;
        result = FUsedOCSPResponses;
        return result;
    }

    /**
     * Null unless setLogger was called; getDefaultLogger then falls back to the internal logger.
     */
    public TElX509CertificateValidatorLogger getLogger()
    {
        TElX509CertificateValidatorLogger result = null;
        result = FLogger;
        return result;
    }

    public void setLogger(TElX509CertificateValidatorLogger value)
    {
        FLogger = value;
    }

    public TElX509CertificateValidatorLogger getInternalLogger()
    {
        TElX509CertificateValidatorLogger result = null;
        result = FInternalLogger;
        return result;
    }

    /**
     * Null until initializeAndroidStorages has succeeded.
     */
    public TElJavaCertStorage getAndroidStorage()
    {
        TElJavaCertStorage result = null;
        result = FAndroidStorage;
        return result;
    }

    public boolean getIgnoreSystemTrust()
    {
        boolean result = false;
        result = FIgnoreSystemTrust;
        return result;
    }

    public void setIgnoreSystemTrust(boolean value)
    {
        FIgnoreSystemTrust = value;
    }

    public boolean getUseSystemStorages()
    {
        boolean result = false;
        result = FUseSystemStorages;
        return result;
    }

    /**
     * Read by checkIfTrusted, findSignerCertificate and findCA, and by each validate entry point
     * to decide whether to build the system storage.
     */
    public void setUseSystemStorages(boolean value)
    {
        FUseSystemStorages = value;
    }

    public boolean getCheckCRL()
    {
        boolean result = false;
        result = FCheckCRL;
        return result;
    }

    public void setCheckCRL(boolean value)
    {
        FCheckCRL = value;
    }

    public boolean getCheckOCSP()
    {
        boolean result = false;
        result = FCheckOCSP;
        return result;
    }

    public void setCheckOCSP(boolean value)
    {
        FCheckOCSP = value;
    }

    public boolean getCheckValidityPeriodForTrusted()
    {
        boolean result = false;
        result = FCheckValidityPeriodForTrusted;
        return result;
    }

    public void setCheckValidityPeriodForTrusted(boolean value)
    {
        FCheckValidityPeriodForTrusted = value;
    }

    public boolean getIgnoreCAKeyUsage()
    {
        boolean result = false;
        result = FIgnoreCAKeyUsage;
        return result;
    }

    public void setIgnoreCAKeyUsage(boolean value)
    {
        FIgnoreCAKeyUsage = value;
    }

    public boolean getIgnoreRevocationKeyUsage()
    {
        boolean result = false;
        result = FIgnoreRevocationKeyUsage;
        return result;
    }

    public void setIgnoreRevocationKeyUsage(boolean value)
    {
        FIgnoreRevocationKeyUsage = value;
    }

    public boolean getIgnoreSSLKeyUsage()
    {
        boolean result = false;
        result = FIgnoreSSLKeyUsage;
        return result;
    }

    public void setIgnoreSSLKeyUsage(boolean value)
    {
        FIgnoreSSLKeyUsage = value;
    }

    public boolean getIgnoreBadOCSPChains()
    {
        boolean result = false;
        result = FIgnoreBadOCSPChains;
        return result;
    }

    public void setIgnoreBadOCSPChains(boolean value)
    {
        FIgnoreBadOCSPChains = value;
    }

    public boolean getIgnoreCABasicConstraints()
    {
        boolean result = false;
        result = FIgnoreCABasicConstraints;
        return result;
    }

    public void setIgnoreCABasicConstraints(boolean value)
    {
        FIgnoreCABasicConstraints = value;
    }

    public boolean getIgnoreCANameConstraints()
    {
        boolean result = false;
        result = FIgnoreCANameConstraints;
        return result;
    }

    public void setIgnoreCANameConstraints(boolean value)
    {
        FIgnoreCANameConstraints = value;
    }

    public boolean getMandatoryCRLCheck()
    {
        boolean result = false;
        result = FMandatoryCRLCheck;
        return result;
    }

    public void setMandatoryCRLCheck(boolean value)
    {
        FMandatoryCRLCheck = value;
    }

    public boolean getMandatoryOCSPCheck()
    {
        boolean result = false;
        result = FMandatoryOCSPCheck;
        return result;
    }

    public void setMandatoryOCSPCheck(boolean value)
    {
        FMandatoryOCSPCheck = value;
    }

    public boolean getMandatoryRevocationCheck()
    {
        boolean result = false;
        result = FMandatoryRevocationCheck;
        return result;
    }


    public void setMandatoryRevocationCheck(boolean Value) {
        FMandatoryRevocationCheck = Value;
    }

    public boolean getValidateInvalidCertificates() {
        boolean result = false;
        result = FValidateInvalidCertificates;
        return result;
    }

    public void setValidateInvalidCertificates(boolean Value) {
        FValidateInvalidCertificates = Value;
    }

    public boolean getForceCompleteChainValidationForTrusted() {
        boolean result = false;
        result = FForceCompleteChainValidationForTrusted;
        return result;
    }

    public void setForceCompleteChainValidationForTrusted(boolean Value) {
        FForceCompleteChainValidationForTrusted = Value;
    }

    public boolean getForceRevocationCheckForRoot() {
        boolean result = false;
        result = FForceRevocationCheckForRoot;
        return result;
    }

    public void setForceRevocationCheckForRoot(boolean Value) {
        FForceRevocationCheckForRoot = Value;
    }

    public boolean getOfflineMode() {
        boolean result = false;
        result = FOfflineMode;
        return result;
    }

    public void setOfflineMode(boolean Value) {
        FOfflineMode = Value;
    }

    /**
     * Seconds, used by findMatchingOCSP around thisUpdate.
     */
    public int getRevocationMomentGracePeriod() {
        int result = 0;
        result = FRevocationMomentGracePeriod;
        return result;
    }

    public void setRevocationMomentGracePeriod(int Value) {
        FRevocationMomentGracePeriod = Value;
    }

    public boolean getImplicitlyTrustSelfSignedCertificates() {
        boolean result = false;
        result = FImplicitlyTrustSelfSignedCertificates;
        return result;
    }

    public void setImplicitlyTrustSelfSignedCertificates(boolean Value) {
        FImplicitlyTrustSelfSignedCertificates = Value;
    }

    public boolean getPromoteLongOCSPResponses() {
        boolean result = false;
        result = FPromoteLongOCSPResponses;
        return result;
    }

    public void setPromoteLongOCSPResponses(boolean Value) {
        FPromoteLongOCSPResponses = Value;
    }

    public TSBX509RevocationCheckPreference getRevocationCheckPreference() {
        TSBX509RevocationCheckPreference result = TSBX509RevocationCheckPreference.rcpPreferCRL;
        result = FRevocationCheckPreference;
        return result;
    }

    public void setRevocationCheckPreference(TSBX509RevocationCheckPreference Value) {
        FRevocationCheckPreference = Value;
    }

    public boolean getLookupCRLByNameIfDPNotPresent() {
        boolean result = false;
        result = FLookupCRLByNameIfDPNotPresent;
        return result;
    }

    public void setLookupCRLByNameIfDPNotPresent(boolean Value) {
        FLookupCRLByNameIfDPNotPresent = Value;
    }

    public boolean getSkipSubjectNameIfAltNameExists() {
        boolean result = false;
        result = FSkipSubjectNameIfAltNameExists;
        return result;
    }

    public void setSkipSubjectNameIfAltNameExists(boolean Value) {
        FSkipSubjectNameIfAltNameExists = Value;
    }

    public TSBX509CrossCertificationValidationStrategy getCrossCertificationValidationStrategy() {
        TSBX509CrossCertificationValidationStrategy result = TSBX509CrossCertificationValidationStrategy.csvsOptimistic;
        result = FCrossCertificationValidationStrategy;
        return result;
    }

    public void setCrossCertificationValidationStrategy(TSBX509CrossCertificationValidationStrategy Value) {
        FCrossCertificationValidationStrategy = Value;
    }

    public int getCacheValidityTime() {
        int result = 0;
        result = FCacheValidityTime;
        return result;
    }

    /**
     * Milliseconds; read by isCertificateInCache, findSignerCertificate and findCA.
     */
    public void setCacheValidityTime(int Value) {
        FCacheValidityTime = Value;
    }

    public boolean getCacheValidationResults() {
        boolean result = false;
        result = FCacheValidationResults;
        return result;
    }

    public void setCacheValidationResults(boolean Value) {
        FCacheValidationResults = Value;
    }

    /**
     * Fills a new holder from the field with fpcDeepCopy. Every setter fills the existing field
     * from its argument the same way, so the field object itself is never replaced.
     */
    public TSBCRLNeededEvent getOnCRLNeeded() {
        TSBCRLNeededEvent result = new TSBCRLNeededEvent();
        FOnCRLNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnCRLNeeded(TSBCRLNeededEvent Value) {
        Value.fpcDeepCopy(FOnCRLNeeded);
    }

    public TSBCRLRetrievedEvent getOnCRLRetrieved() {
        TSBCRLRetrievedEvent result = new TSBCRLRetrievedEvent();
        FOnCRLRetrieved.fpcDeepCopy(result);
        return result;
    }

    public void setOnCRLRetrieved(TSBCRLRetrievedEvent Value) {
        Value.fpcDeepCopy(FOnCRLRetrieved);
    }

    public TSBBeforeCRLRetrieverUseEvent getOnBeforeCRLRetrieverUse() {
        TSBBeforeCRLRetrieverUseEvent result = new TSBBeforeCRLRetrieverUseEvent();
        FOnBeforeCRLRetrieverUse.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeCRLRetrieverUse(TSBBeforeCRLRetrieverUseEvent Value) {
        Value.fpcDeepCopy(FOnBeforeCRLRetrieverUse);
    }

    public TSBBeforeCertificateRetrieverUseEvent getOnBeforeCertificateRetrieverUse() {
        TSBBeforeCertificateRetrieverUseEvent result = new TSBBeforeCertificateRetrieverUseEvent();
        FOnBeforeCertificateRetrieverUse.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeCertificateRetrieverUse(TSBBeforeCertificateRetrieverUseEvent Value) {
        Value.fpcDeepCopy(FOnBeforeCertificateRetrieverUse);
    }

    public TSBCACertificateRetrievedEvent getOnCACertificateRetrieved() {
        TSBCACertificateRetrievedEvent result = new TSBCACertificateRetrievedEvent();
        FOnCACertificateRetrieved.fpcDeepCopy(result);
        return result;
    }

    public void setOnCACertificateRetrieved(TSBCACertificateRetrievedEvent Value) {
        Value.fpcDeepCopy(FOnCACertificateRetrieved);
    }

    public TSBBeforeOCSPClientUseEvent getOnBeforeOCSPClientUse() {
        TSBBeforeOCSPClientUseEvent result = new TSBBeforeOCSPClientUseEvent();
        FOnBeforeOCSPClientUse.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeOCSPClientUse(TSBBeforeOCSPClientUseEvent Value) {
        Value.fpcDeepCopy(FOnBeforeOCSPClientUse);
    }

    public TSBBeforeCertificateProcessingEvent getOnBeforeCertificateProcessing() {
        TSBBeforeCertificateProcessingEvent result = new TSBBeforeCertificateProcessingEvent();
        FOnBeforeCertificateProcessing.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeCertificateProcessing(TSBBeforeCertificateProcessingEvent Value) {
        Value.fpcDeepCopy(FOnBeforeCertificateProcessing);
    }

    public TSBAfterCertificateProcessingEvent getOnAfterCertificateProcessing() {
        TSBAfterCertificateProcessingEvent result = new TSBAfterCertificateProcessingEvent();
        FOnAfterCertificateProcessing.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterCertificateProcessing(TSBAfterCertificateProcessingEvent Value) {
        Value.fpcDeepCopy(FOnAfterCertificateProcessing);
    }

    public TSBBeforeCertificateValidationEvent getOnBeforeCertificateValidation() {
        TSBBeforeCertificateValidationEvent result = new TSBBeforeCertificateValidationEvent();
        FOnBeforeCertificateValidation.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeCertificateValidation(TSBBeforeCertificateValidationEvent Value) {
        Value.fpcDeepCopy(FOnBeforeCertificateValidation);
    }

    public TSBAfterCertificateValidationEvent getOnAfterCertificateValidation() {
        TSBAfterCertificateValidationEvent result = new TSBAfterCertificateValidationEvent();
        FOnAfterCertificateValidation.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterCertificateValidation(TSBAfterCertificateValidationEvent Value) {
        Value.fpcDeepCopy(FOnAfterCertificateValidation);
    }

    public TSBCACertificateNeededEvent getOnCACertificateNeeded() {
        TSBCACertificateNeededEvent result = new TSBCACertificateNeededEvent();
        FOnCACertificateNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnCACertificateNeeded(TSBCACertificateNeededEvent Value) {
        Value.fpcDeepCopy(FOnCACertificateNeeded);
    }

    public TSBCACertificateFoundEvent getOnCACertificateFound() {
        TSBCACertificateFoundEvent result = new TSBCACertificateFoundEvent();
        FOnCACertificateFound.fpcDeepCopy(result);
        return result;
    }

    public void setOnCACertificateFound(TSBCACertificateFoundEvent Value) {
        Value.fpcDeepCopy(FOnCACertificateFound);
    }

    public TSBAfterCRLUseEvent getOnAfterCRLUse() {
        TSBAfterCRLUseEvent result = new TSBAfterCRLUseEvent();
        FOnAfterCRLUse.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterCRLUse(TSBAfterCRLUseEvent Value) {
        Value.fpcDeepCopy(FOnAfterCRLUse);
    }

    public TSBAfterOCSPResponseUseEvent getOnAfterOCSPResponseUse() {
        TSBAfterOCSPResponseUseEvent result = new TSBAfterOCSPResponseUseEvent();
        FOnAfterOCSPResponseUse.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterOCSPResponseUse(TSBAfterOCSPResponseUseEvent Value) {
        Value.fpcDeepCopy(FOnAfterOCSPResponseUse);
    }

    public TSBOCSPResponseSignerValidEvent getOnOCSPResponseSignerValid() {
        TSBOCSPResponseSignerValidEvent result = new TSBOCSPResponseSignerValidEvent();
        FOnOCSPResponseSignerValid.fpcDeepCopy(result);
        return result;
    }

    public void setOnOCSPResponseSignerValid(TSBOCSPResponseSignerValidEvent Value) {
        Value.fpcDeepCopy(FOnOCSPResponseSignerValid);
    }

    public TSBCertificateValidatorCRLErrorEvent getOnCRLError() {
        TSBCertificateValidatorCRLErrorEvent result = new TSBCertificateValidatorCRLErrorEvent();
        FOnCRLError.fpcDeepCopy(result);
        return result;
    }

    public void setOnCRLError(TSBCertificateValidatorCRLErrorEvent Value) {
        Value.fpcDeepCopy(FOnCRLError);
    }

    public TSBCertificateValidatorOCSPErrorEvent getOnOCSPError() {
        TSBCertificateValidatorOCSPErrorEvent result = new TSBCertificateValidatorOCSPErrorEvent();
        FOnOCSPError.fpcDeepCopy(result);
        return result;
    }

    public void setOnOCSPError(TSBCertificateValidatorOCSPErrorEvent Value) {
        Value.fpcDeepCopy(FOnOCSPError);
    }

    public TElX509CertificateValidator() {
        TElX509CertificateValidator validator = this;
        validator.FOnCACertificateRetrieved = new TSBCACertificateRetrievedEvent();
        validator.FOnCRLRetrieved = new TSBCRLRetrievedEvent();
        validator.FOnCRLNeeded = new TSBCRLNeededEvent();
        validator.FOnBeforeCertificateRetrieverUse = new TSBBeforeCertificateRetrieverUseEvent();
        validator.FOnBeforeCRLRetrieverUse = new TSBBeforeCRLRetrieverUseEvent();
        validator.FOnBeforeOCSPClientUse = new TSBBeforeOCSPClientUseEvent();
        validator.FOnBeforeCertificateProcessing = new TSBBeforeCertificateProcessingEvent();
        validator.FOnAfterCertificateProcessing = new TSBAfterCertificateProcessingEvent();
        validator.FOnBeforeCertificateValidation = new TSBBeforeCertificateValidationEvent();
        validator.FOnAfterCertificateValidation = new TSBAfterCertificateValidationEvent();
        validator.FOnCACertificateNeeded = new TSBCACertificateNeededEvent();
        validator.FOnCACertificateFound = new TSBCACertificateFoundEvent();
        validator.FOnAfterCRLUse = new TSBAfterCRLUseEvent();
        validator.FOnAfterOCSPResponseUse = new TSBAfterOCSPResponseUseEvent();
        validator.FOnOCSPResponseSignerValid = new TSBOCSPResponseSignerValidEvent();
        validator.FOnCRLError = new TSBCertificateValidatorCRLErrorEvent();
        validator.FOnOCSPError = new TSBCertificateValidatorOCSPErrorEvent();
    }
}
