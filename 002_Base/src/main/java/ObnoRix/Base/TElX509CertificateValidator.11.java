package ObnoRix.Base;

/**
 * Holds the settings and event handlers for certificate validation. Fields are protected, so
 * subclasses read them directly and skip the getters and setters below.
 */
public class TElX509CertificateValidator extends TSBBaseObject {
    protected boolean FMandatoryRevocationCheck;
    protected boolean FCacheValidationResults;
    /**
     * Every event field is filled by the constructor and never reassigned by this class. The
     * setters change the contents of these objects, not the references.
     */
    protected TSBCRLNeededEvent FOnCRLNeeded;
    protected TSBCRLRetrievedEvent FOnCRLRetrieved;
    protected TSBBeforeCRLRetrieverUseEvent FOnBeforeCRLRetrieverUse;
    protected TSBBeforeCertificateRetrieverUseEvent FOnBeforeCertificateRetrieverUse;
    protected TSBCACertificateRetrievedEvent FOnCACertificateRetrieved;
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
    protected boolean FForceCompleteChainValidationForTrusted;
    protected boolean FForceRevocationCheckForRoot;
    protected boolean FOfflineMode;
    /**
     * The setter stores any int, including zero and negatives, with no range check.
     */
    protected int FRevocationMomentGracePeriod;
    protected boolean FImplicitlyTrustSelfSignedCertificates;
    protected boolean FPromoteLongOCSPResponses;
    /**
     * Unlike the boolean and int fields, this stays null until its setter runs, because the
     * constructor does not assign it.
     */
    protected TSBX509RevocationCheckPreference FRevocationCheckPreference;
    protected boolean FLookupCRLByNameIfDPNotPresent;
    protected boolean FSkipSubjectNameIfAltNameExists;
    /**
     * Stays null until its setter runs, because the constructor does not assign it.
     */
    protected TSBX509CrossCertificationValidationStrategy FCrossCertificationValidationStrategy;
    /**
     * The setter stores any int, including zero and negatives, with no range check.
     */
    protected int FCacheValidityTime;

    public void setMandatoryRevocationCheck(boolean __fpc_newval__) {
        FMandatoryRevocationCheck = __fpc_newval__;
    }

    public boolean getValidateInvalidCertificates() {
        boolean result = false;
        result = FValidateInvalidCertificates;
        return result;
    }

    public void setValidateInvalidCertificates(boolean __fpc_newval__) {
        FValidateInvalidCertificates = __fpc_newval__;
    }

    public boolean getForceCompleteChainValidationForTrusted() {
        boolean result = false;
        result = FForceCompleteChainValidationForTrusted;
        return result;
    }

    public void setForceCompleteChainValidationForTrusted(boolean __fpc_newval__) {
        FForceCompleteChainValidationForTrusted = __fpc_newval__;
    }

    public boolean getForceRevocationCheckForRoot() {
        boolean result = false;
        result = FForceRevocationCheckForRoot;
        return result;
    }

    public void setForceRevocationCheckForRoot(boolean __fpc_newval__) {
        FForceRevocationCheckForRoot = __fpc_newval__;
    }

    public boolean getOfflineMode() {
        boolean result = false;
        result = FOfflineMode;
        return result;
    }

    public void setOfflineMode(boolean __fpc_newval__) {
        FOfflineMode = __fpc_newval__;
    }

    public int getRevocationMomentGracePeriod() {
        int result = 0;
        result = FRevocationMomentGracePeriod;
        return result;
    }

    public void setRevocationMomentGracePeriod(int __fpc_newval__) {
        FRevocationMomentGracePeriod = __fpc_newval__;
    }

    public boolean getImplicitlyTrustSelfSignedCertificates() {
        boolean result = false;
        result = FImplicitlyTrustSelfSignedCertificates;
        return result;
    }

    public void setImplicitlyTrustSelfSignedCertificates(boolean __fpc_newval__) {
        FImplicitlyTrustSelfSignedCertificates = __fpc_newval__;
    }

    public boolean getPromoteLongOCSPResponses() {
        boolean result = false;
        result = FPromoteLongOCSPResponses;
        return result;
    }

    public void setPromoteLongOCSPResponses(boolean __fpc_newval__) {
        FPromoteLongOCSPResponses = __fpc_newval__;
    }

    public TSBX509RevocationCheckPreference getRevocationCheckPreference() {
        // The initial value is overwritten on the next line, so this returns null, not
        // rcpPreferCRL, when the preference was never set.
        TSBX509RevocationCheckPreference result = TSBX509RevocationCheckPreference.rcpPreferCRL;
        result = FRevocationCheckPreference;
        return result;
    }

    public void setRevocationCheckPreference(TSBX509RevocationCheckPreference __fpc_newval__) {
        FRevocationCheckPreference = __fpc_newval__;
    }

    public boolean getLookupCRLByNameIfDPNotPresent() {
        boolean result = false;
        result = FLookupCRLByNameIfDPNotPresent;
        return result;
    }

    public void setLookupCRLByNameIfDPNotPresent(boolean __fpc_newval__) {
        FLookupCRLByNameIfDPNotPresent = __fpc_newval__;
    }

    public boolean getSkipSubjectNameIfAltNameExists() {
        boolean result = false;
        result = FSkipSubjectNameIfAltNameExists;
        return result;
    }

    public void setSkipSubjectNameIfAltNameExists(boolean __fpc_newval__) {
        FSkipSubjectNameIfAltNameExists = __fpc_newval__;
    }

    public TSBX509CrossCertificationValidationStrategy getCrossCertificationValidationStrategy() {
        // The initial value is overwritten on the next line, so this returns null, not
        // csvsOptimistic, when the strategy was never set.
        TSBX509CrossCertificationValidationStrategy result = TSBX509CrossCertificationValidationStrategy.csvsOptimistic;
        result = FCrossCertificationValidationStrategy;
        return result;
    }

    public void setCrossCertificationValidationStrategy(TSBX509CrossCertificationValidationStrategy __fpc_newval__) {
        FCrossCertificationValidationStrategy = __fpc_newval__;
    }

    public int getCacheValidityTime() {
        int result = 0;
        result = FCacheValidityTime;
        return result;
    }

    public void setCacheValidityTime(int __fpc_newval__) {
        FCacheValidityTime = __fpc_newval__;
    }

    public boolean getCacheValidationResults() {
        boolean result = false;
        result = FCacheValidationResults;
        return result;
    }

    public void setCacheValidationResults(boolean __fpc_newval__) {
        FCacheValidationResults = __fpc_newval__;
    }

    /**
     * Returns a new object filled from the stored handler through fpcDeepCopy, never the stored
     * object itself. The other event getters follow the same pattern. Throws NullPointerException
     * if the field is null, which the constructor prevents.
     */
    public TSBCRLNeededEvent getOnCRLNeeded() {
        TSBCRLNeededEvent result = new TSBCRLNeededEvent();
        FOnCRLNeeded.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the argument into the existing field object through fpcDeepCopy instead of replacing
     * the reference, so the field always points to the object made in the constructor. A null
     * argument throws NullPointerException here. The other event setters behave the same way.
     */
    public void setOnCRLNeeded(TSBCRLNeededEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnCRLNeeded);
    }

    public TSBCRLRetrievedEvent getOnCRLRetrieved() {
        TSBCRLRetrievedEvent result = new TSBCRLRetrievedEvent();
        FOnCRLRetrieved.fpcDeepCopy(result);
        return result;
    }

    public void setOnCRLRetrieved(TSBCRLRetrievedEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnCRLRetrieved);
    }

    public TSBBeforeCRLRetrieverUseEvent getOnBeforeCRLRetrieverUse() {
        TSBBeforeCRLRetrieverUseEvent result = new TSBBeforeCRLRetrieverUseEvent();
        FOnBeforeCRLRetrieverUse.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeCRLRetrieverUse(TSBBeforeCRLRetrieverUseEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnBeforeCRLRetrieverUse);
    }

    public TSBBeforeCertificateRetrieverUseEvent getOnBeforeCertificateRetrieverUse() {
        TSBBeforeCertificateRetrieverUseEvent result = new TSBBeforeCertificateRetrieverUseEvent();
        FOnBeforeCertificateRetrieverUse.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeCertificateRetrieverUse(TSBBeforeCertificateRetrieverUseEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnBeforeCertificateRetrieverUse);
    }

    public TSBCACertificateRetrievedEvent getOnCACertificateRetrieved() {
        TSBCACertificateRetrievedEvent result = new TSBCACertificateRetrievedEvent();
        FOnCACertificateRetrieved.fpcDeepCopy(result);
        return result;
    }

    public void setOnCACertificateRetrieved(TSBCACertificateRetrievedEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnCACertificateRetrieved);
    }

    public TSBBeforeOCSPClientUseEvent getOnBeforeOCSPClientUse() {
        TSBBeforeOCSPClientUseEvent result = new TSBBeforeOCSPClientUseEvent();
        FOnBeforeOCSPClientUse.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeOCSPClientUse(TSBBeforeOCSPClientUseEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnBeforeOCSPClientUse);
    }

    public TSBBeforeCertificateProcessingEvent getOnBeforeCertificateProcessing() {
        TSBBeforeCertificateProcessingEvent result = new TSBBeforeCertificateProcessingEvent();
        FOnBeforeCertificateProcessing.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeCertificateProcessing(TSBBeforeCertificateProcessingEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnBeforeCertificateProcessing);
    }

    public TSBAfterCertificateProcessingEvent getOnAfterCertificateProcessing() {
        TSBAfterCertificateProcessingEvent result = new TSBAfterCertificateProcessingEvent();
        FOnAfterCertificateProcessing.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterCertificateProcessing(TSBAfterCertificateProcessingEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAfterCertificateProcessing);
    }

    public TSBBeforeCertificateValidationEvent getOnBeforeCertificateValidation() {
        TSBBeforeCertificateValidationEvent result = new TSBBeforeCertificateValidationEvent();
        FOnBeforeCertificateValidation.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeCertificateValidation(TSBBeforeCertificateValidationEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnBeforeCertificateValidation);
    }

    public TSBAfterCertificateValidationEvent getOnAfterCertificateValidation() {
        TSBAfterCertificateValidationEvent result = new TSBAfterCertificateValidationEvent();
        FOnAfterCertificateValidation.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterCertificateValidation(TSBAfterCertificateValidationEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAfterCertificateValidation);
    }

    public TSBCACertificateNeededEvent getOnCACertificateNeeded() {
        TSBCACertificateNeededEvent result = new TSBCACertificateNeededEvent();
        FOnCACertificateNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnCACertificateNeeded(TSBCACertificateNeededEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnCACertificateNeeded);
    }

    public TSBCACertificateFoundEvent getOnCACertificateFound() {
        TSBCACertificateFoundEvent result = new TSBCACertificateFoundEvent();
        FOnCACertificateFound.fpcDeepCopy(result);
        return result;
    }

    public void setOnCACertificateFound(TSBCACertificateFoundEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnCACertificateFound);
    }

    public TSBAfterCRLUseEvent getOnAfterCRLUse() {
        TSBAfterCRLUseEvent result = new TSBAfterCRLUseEvent();
        FOnAfterCRLUse.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterCRLUse(TSBAfterCRLUseEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAfterCRLUse);
    }

    public TSBAfterOCSPResponseUseEvent getOnAfterOCSPResponseUse() {
        TSBAfterOCSPResponseUseEvent result = new TSBAfterOCSPResponseUseEvent();
        FOnAfterOCSPResponseUse.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterOCSPResponseUse(TSBAfterOCSPResponseUseEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAfterOCSPResponseUse);
    }

    public TSBOCSPResponseSignerValidEvent getOnOCSPResponseSignerValid() {
        TSBOCSPResponseSignerValidEvent result = new TSBOCSPResponseSignerValidEvent();
        FOnOCSPResponseSignerValid.fpcDeepCopy(result);
        return result;
    }

    public void setOnOCSPResponseSignerValid(TSBOCSPResponseSignerValidEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnOCSPResponseSignerValid);
    }

    public TSBCertificateValidatorCRLErrorEvent getOnCRLError() {
        TSBCertificateValidatorCRLErrorEvent result = new TSBCertificateValidatorCRLErrorEvent();
        FOnCRLError.fpcDeepCopy(result);
        return result;
    }

    public void setOnCRLError(TSBCertificateValidatorCRLErrorEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnCRLError);
    }

    public TSBCertificateValidatorOCSPErrorEvent getOnOCSPError() {
        TSBCertificateValidatorOCSPErrorEvent result = new TSBCertificateValidatorOCSPErrorEvent();
        FOnOCSPError.fpcDeepCopy(result);
        return result;
    }

    public void setOnOCSPError(TSBCertificateValidatorOCSPErrorEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnOCSPError);
    }

    /**
     * Creates every event object up front because each event getter and setter dereferences its
     * field without a null check. An event field added without a matching line here fails on its
     * first get or set.
     */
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

    public static void fpc_init_typed_consts_helper() {
    }
}
