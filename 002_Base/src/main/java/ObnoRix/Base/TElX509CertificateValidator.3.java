package ObnoRix.Base;

import java.util.Date;

// This file holds one section of the TElX509CertificateValidator class. The section covers
// CA certificate collection, certificate lookup in storages and blocked lists, and the
// OCSP-based revocation check. It relies on these members declared elsewhere in the class:
//   protected final void addUsedOCSPResponse(TElOCSPResponse OcspResp)
//   protected final TElOCSPClient getOCSPClient(String Location)
//   protected final TElX509CertificateValidatorLogger getDefaultLogger()
//   protected void triggerBeforeOCSPClientUse(TElX509Certificate Certificate, TElX509Certificate CACertificate, String OCSPLocation, TElOCSPClient[] Client)
//   protected void triggerAfterOCSPResponseUse(TElX509Certificate Certificate, TElX509Certificate CACertificate, TElOCSPResponse Response)
//   protected void triggerOCSPError(TElX509Certificate Certificate, String Location, TElOCSPClient Client, int ErrorCode)
//   protected final TElOCSPResponse findMatchingOCSP(TElX509Certificate Certificate, TElX509Certificate CACertificate, ArrayList OCSPResponses, Date ValidityMoment)
//   protected final boolean validateOCSP(TElCustomCertStorage AdditionalCertificates, TElX509Certificate Certificate, TElX509Certificate CACertificate, TElOCSPResponse Response, Date ValidityMoment, int[] Reason)
//   public boolean getMandatoryOCSPCheck()
public class TElX509CertificateValidator extends TSBBaseObject {
    protected ArrayList FOCSPClients;
    /**
     * Holds TElCustomCertStorage instances; certificateIsBlocked casts each item to that type.
     */
    protected ArrayList FBlockedCertificates;
    /**
     * Searched before any online responder is contacted.
     */
    protected ArrayList FKnownOCSPResponses;
    protected boolean FPromoteLongOCSPResponses;

    /**
     * Adds each certificate in Storage that issued frame.Certificate, carrying the Trusted flag. A
     * null storage or a self-signed certificate adds nothing.
     */
    public static final void $findCA$1561$addCACertificates($SBCertValidator$$_fpc_nestedvars$478 frame, TElCustomCertStorage Storage, boolean Trusted) {
        int index = 0;
        if (Storage != null)
            if (!frame.Certificate.getSelfSigned())
                for (index = 0; index <= Storage.getCount() - 1; index++)
                    if (SBCustomCertStorage.isIssuerCertificate(frame.Certificate, Storage.getCertificate(index), true))
                        frame.Res.add(Storage.getCertificate(index), Trusted, true);
    }

    /**
     * Linear search by equals, returning the first index or -1. Storage must be non-null.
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
     * The count is read once under the read lock. endRead runs in finally, so an exception from
     * equals cannot leave the lock held.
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
     * Every item of FBlockedCertificates is cast to a storage. An empty list means no certificate
     * is blocked.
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
     * Found is an out value, set true only for a matching entry whose status is not unknown.
     * Validity and Reason are only ever made worse here. Validity is set to invalid and Reason
     * bits are ORed in, never cleared.
     */
    protected final void checkOCSPResponse(TElOCSPResponse Response, TElCustomCertStorage AdditionalCertificates, TElX509Certificate Certificate, TElX509Certificate CACertificate, Date ValidityMoment, TSBBoolean Found, TSBCertificateValidity[] Validity, int[] Reason) {
        TElOCSPSingleResponse SingleResponse = null;
        int index = 0;
        getDefaultLogger().ocspValidationBegin(Response, ValidityMoment);
        try {
            index = Response.findResponse(Certificate, CACertificate);
            // fpcDeepCopy writes into the caller's object, because Java cannot reassign the
            // argument itself.
            TSBBoolean.assign(index != -1).fpcDeepCopy(Found);
            if (!TSBBoolean.assign(Found))
                getDefaultLogger().addLogEntry("OCSP entry not found for the certificate being checked");
            else {
                getDefaultLogger().addLogEntry("OCSP response contains a status for the certificate being checked");
                addUsedOCSPResponse(Response);
                // A failed validation still lets the certificate status below be read and applied.
                // The response is recorded as used before validation, whatever the outcome.
                if (!validateOCSP(AdditionalCertificates, Certificate, CACertificate, Response, ValidityMoment, Reason)) {
                    getDefaultLogger().addLogEntry("OCSP response validation failed");
                    triggerOCSPError(Certificate, "", null, 2001);
                    Validity[0] = TSBCertificateValidity.cvInvalid;
                    Reason[0] = (Reason[0] | 256);
                } else
                    getDefaultLogger().addLogEntry("OCSP response validated");
                SingleResponse = Response.getResponse(index);
                // certificate status: 1 = revoked, 2 = unknown
                if (SingleResponse.getCertStatus() == 1) {
                    // An empty ValidityMoment treats any revocation as effective. Otherwise a
                    // revocation time equal to the moment counts as revoked, and one after it
                    // leaves Validity unchanged.
                    if ((SBUtils.isEmptyDateTime(ValidityMoment)) || (SingleResponse.getRevocationTime().compareTo(ValidityMoment) <= 0)) {
                        getDefaultLogger().addLogEntry("As per the OCSP response, the certificate is revoked");
                        triggerOCSPError(Certificate, "", null, 2005);
                        Validity[0] = TSBCertificateValidity.cvInvalid;
                        Reason[0] = (Reason[0] | 2);
                    }
                } else if (SingleResponse.getCertStatus() == 2) {
                    getDefaultLogger().addLogEntry("As per the OCSP response, the status of the certificate is unknown");
                    // Unknown status clears Found so the caller treats the response as unusable.
                    // It does not by itself mark the certificate invalid.
                    TSBBoolean.assign(false).fpcDeepCopy(Found);
                }
            }
        } finally {
            // Logged in finally, so the end entry appears even when validation throws.
            getDefaultLogger().ocspValidationEnd(Response, TSBBoolean.assign(Found), Validity[0], Reason[0]);
        }
    }

    /**
     * Cached responses are tried before the online responders listed in the certificate.
     * OcspExistsForCert becomes true when a cached match exists or any OCSP access method is
     * listed.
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
            // Out parameters are reset first, so values left from an earlier call never leak into
            // this result.
            TSBBoolean.assign(false).fpcDeepCopy(OcspExistsForCert);
            CurrentOCSPClient = null;
            TSBBoolean.assign(false).fpcDeepCopy(Found);
            OCSPGot = false;
            ServerResult = 0;
            Reply = SBUtils.emptyArray();
            try {
                Response = findMatchingOCSP(Certificate, CACertificate, FKnownOCSPResponses, ValidityMoment);
                if (Response != null) {
                    getDefaultLogger().addLogEntry("Matching OCSP response found in local storage");
                    checkOCSPResponse(Response, AdditionalCertificates, Certificate, CACertificate, ValidityMoment, Found, Validity, Reason);
                    TSBBoolean.assign(true).fpcDeepCopy(OcspExistsForCert);
                    triggerAfterOCSPResponseUse(Certificate, CACertificate, Response);
                    // A cached response without a usable entry falls through to the online
                    // responders. Any invalid result already set by checkOCSPResponse stays in
                    // place.
                    if (TSBBoolean.not(Found)) {
                        getDefaultLogger().addLogEntry("...but it is not suitable for current validation");
                        Response = null;
                    }
                }
                if (Response == null) {
                    getDefaultLogger().addLogEntry("Getting OCSP status from online source(s), if they are specified in the certificate");
                    // Online lookup runs only when the extensions object, the AIA object and the
                    // included flag are all present and the AIA list is non-empty.
                    if ((Certificate.getExtensions() != null) && (Certificate.getExtensions().getAuthorityInformationAccess() != null) && ((Certificate.getExtensions().getIncluded() & 0x2000) != 0) && (Certificate.getExtensions().getAuthorityInformationAccess().getCount() > 0)) {
                        // OCSPGot starts true so that an Authority Information Access list with no
                        // OCSP entry raises no error and leaves Validity unchanged. Each OCSP
                        // entry resets it to false, and only a processed response that leaves
                        // Validity not invalid sets it back, so after the loop it reflects the
                        // last OCSP responder tried.
                        OCSPGot = true;
                        for (descIndex = 0; descIndex <= Certificate.getExtensions().getAuthorityInformationAccess().getCount() - 1; descIndex++) {
                            AccessDescription = Certificate.getExtensions().getAuthorityInformationAccess().getAccessDescription(descIndex);
                            if (SBUtils.compareContent(AccessDescription.getAccessMethod(), TByteArrayConst.assign_2(SBConstants.SB_OID_ACCESS_METHOD_OCSP))) {
                                TSBBoolean.assign(true).fpcDeepCopy(OcspExistsForCert);
                                OCSPGot = false;
                                OCSPLocation = AccessDescription.getAccessLocation().getUniformResourceIdentifier();
                                getDefaultLogger().addLogEntry("OCSP responder found: " + OCSPLocation);
                                IntOCSPClient = getOCSPClient(OCSPLocation);
                                try {
                                    CurrentOCSPClient = IntOCSPClient;
                                    {
                                        {
                                            TElOCSPClient[] tempCurrentOCSPClient = {CurrentOCSPClient};
                                            triggerBeforeOCSPClientUse(Certificate, CACertificate, OCSPLocation, tempCurrentOCSPClient);
                                            CurrentOCSPClient = tempCurrentOCSPClient[0];
                                        }
                                        // The before-use handler may replace the client or set it
                                        // to null. A null client skips this responder with error
                                        // 2002.
                                        if (CurrentOCSPClient == null) {
                                            getDefaultLogger().addLogEntry("OCSP responder type disabled or not supported");
                                            triggerOCSPError(Certificate, OCSPLocation, CurrentOCSPClient, 2002);
                                        } else {
                                            getDefaultLogger().addLogEntry("Retrieving OCSP response from " + OCSPLocation);
                                            CurrentOCSPClient.setURL(OCSPLocation);
                                            // Single-certificate storages give the request exactly
                                            // the certificate and its issuer. The finally blocks
                                            // detach them from the client before freeing, so the
                                            // client is never left pointing at freed storages.
                                            Stg = new TElMemoryCertStorage();
                                            try {
                                                CAStg = new TElMemoryCertStorage();
                                                try {
                                                    Stg.add(Certificate, false);
                                                    CAStg.add(CACertificate, false);
                                                    CurrentOCSPClient.setCertStorage(Stg);
                                                    CurrentOCSPClient.setIssuerCertStorage(CAStg);
                                                    try {
                                                        ServerReply = new TElOCSPServerResultWithReply();
                                                        try {
                                                            RequestResult = CurrentOCSPClient.performRequest(ServerReply);
                                                            ServerResult = ServerReply.Result;
                                                            Reply = ServerReply.Reply;
                                                        } finally {
                                                            Object[] tempServerReply = {ServerReply};
                                                            SBUtils.freeAndNil(tempServerReply);
                                                            ServerReply = (TElOCSPServerResultWithReply) tempServerReply[0];
                                                        }
                                                    } catch (Exception e) {
                                                        // When the default handler does not rethrow, the
                                                        // nonzero RequestResult sends control into the
                                                        // failure branch below. So error 2003 is reported a
                                                        // second time for the same failure.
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
                                                            // With promotion off, the client's parsed response
                                                            // is copied. With it on, the raw reply bytes are
                                                            // parsed, and a null reply loads zero bytes.
                                                            if (!FPromoteLongOCSPResponses) {
                                                                Response.assign(CurrentOCSPClient.getResponse());
                                                            } else
                                                                Response.load(Reply, 0, Reply != null ? Reply.length : 0);
                                                            checkOCSPResponse(Response, AdditionalCertificates, Certificate, CACertificate, ValidityMoment, Found, Validity, Reason);
                                                            // A missing or unknown entry always sets reason bit
                                                            // 256. Validity becomes invalid only when the OCSP
                                                            // check is mandatory.
                                                            if (TSBBoolean.not(Found)) {
                                                                triggerOCSPError(Certificate, OCSPLocation, CurrentOCSPClient, 2004);
                                                                if (getMandatoryOCSPCheck())
                                                                    Validity[0] = TSBCertificateValidity.cvInvalid;
                                                                Reason[0] = (Reason[0] | 256);
                                                            }
                                                            triggerAfterOCSPResponseUse(Certificate, CACertificate, Response);
                                                            // an invalid result ends the whole check; otherwise the remaining responders are still queried
                                                            if (Validity[0].fpcOrdinal() != 2) {
                                                                OCSPGot = true;
                                                            } else
                                                                return;
                                                        } finally {
                                                            Object[] tempResponse = {Response};
                                                            SBUtils.freeAndNil(tempResponse);
                                                            Response = (TElOCSPResponse) tempResponse[0];
                                                        }
                                                    }
                                                } finally {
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
                                    // The client returned by getOCSPClient is recorded, not any
                                    // replacement the handler supplied. This also happens when the
                                    // handler returned null or the request failed.
                                    if (IntOCSPClient != null)
                                        FOCSPClients.add_2(IntOCSPClient);
                                }
                            }
                        }
                        // Reached when the last OCSP responder yielded no usable response. The
                        // error report uses that responder's location and client, which may be
                        // null.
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
                // Reply is released on every exit path, including exceptions and the early return.
                byte[][] tempReply = {Reply};
                SBUtils.releaseArray(tempReply);
                Reply = tempReply[0];
            }
        } finally {
            // Logged in finally, so the final Validity, Reason and OCSP presence are reported even
            // on an exception.
            getDefaultLogger().certificateOCSPRevocationCheckEnd(Certificate, Validity[0], Reason[0], TSBBoolean.assign(OcspExistsForCert));
        }
    }

}
