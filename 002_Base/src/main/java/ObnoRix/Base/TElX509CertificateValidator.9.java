package ObnoRix.Base;

import android.content.Context;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElX509CertificateValidator extends TSBBaseObject {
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
  protected int FCacheValidityTime;
  protected Context FCtx;

  /**
   * Initializes the certificate validator class instance.
   */
  public TElX509CertificateValidator(Context Ctx) {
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
    // System storages are enabled by default only on API level 18 and later.
    setUseSystemStorages(android.os.Build.VERSION.SDK_INT >= 18);
    setIgnoreSystemTrust(false);
    // Each AddRef here is matched by a Release in Destroy.
    FCRLManager = SBCRLStorage.crlManagerAddRef();
    FOCSPClientManager = SBOCSPClient.ocspClientManagerAddRef();
    FCertRetrieverManager = SBCertRetriever.certificateRetrieverManagerAddRef();
    FValidationStack = new ArrayList();
    FRevocationMomentGracePeriod = 60;
    FImplicitlyTrustSelfSignedCertificates = false;
    FPromoteLongOCSPResponses = false;
    FSkipSubjectNameIfAltNameExists = true;
    // No external logger is set by default. The internal logger is owned by this instance and
    // freed in Destroy.
    FLogger = null;
    FInternalLogger = new TElX509CertificateValidatorLogger();
    FCacheValidityTime = 300000;
    FCacheValidationResults = true;
    FCrossCertificationValidationStrategy = TSBX509CrossCertificationValidationStrategy.csvsSmart;
    this.FCtx = Ctx;
  }

  @Override
  public void Destroy() {
    // freeAndNil takes a reference, so the field is wrapped in an array and read back. This leaves
    // the field null after freeing.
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
    // Used validation info is cleared while the used storages still exist. They are freed only
    // after this call.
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
    // These release the managers acquired in the constructor.
    SBCRLStorage.crlManagerRelease();
    SBOCSPClient.ocspClientManagerRelease();
    SBCertRetriever.certificateRetrieverManagerRelease();
    Object[] internalLoggerRef = new Object[] { FInternalLogger };
    SBUtils.freeAndNil(internalLoggerRef);
    FInternalLogger = (TElX509CertificateValidatorLogger) internalLoggerRef[0];
    super.Destroy();
  }

  /**
   * Creates the system storage once, on first use. Later calls do nothing while the field is set.
   */
  public final void initializeAndroidStorages() {
    if (FAndroidStorage == null) {
      try {
        FAndroidStorage = new TElJavaCertStorage(FCtx);
        // The system storage is opened read-only.
        FAndroidStorage.setReadOnly(true);
        // beginUpdate/endUpdate group the store list change into a single update before
        // certificates are preloaded.
        FAndroidStorage.getSystemStores().beginUpdate();
        FAndroidStorage.getSystemStores().add("AndroidKeyStore");
        FAndroidStorage.getSystemStores().endUpdate();
        FAndroidStorage.preloadCertificates();
      } catch (java.lang.Throwable e) {
        // On any failure the field is reset to null. Validation then proceeds without the system
        // storage, and the next call tries again.
        FAndroidStorage = null;
      }
    }
  }

  /**
   * Runs a full validation and writes the outcome into Res. Res always starts as cvOk with reason
   * 0, so its state from an earlier call is never carried over.
   */
  public final void validate(TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, TElX509CertificateValidatorResult Res) {
    this.FCurrentValidityMoment = ValidityMoment;
    if (getUseSystemStorages()) {
      initializeAndroidStorages();
    }

    // The chain and the used certificates, CRLs and OCSP responses are cleared on every call, so
    // they describe only this validation.
    Res.Validity = TSBCertificateValidity.cvOk;
    Res.Reason = 0;
    FChainCertificates.clear();
    clearUsedValidationInfo();

    // The one-element arrays stand in for by-reference parameters. Their contents must be copied
    // back into Res afterwards.
    TSBCertificateValidity[] Validity = new TSBCertificateValidity[] { Res.Validity };
    int[] Reason = new int[] { Res.Reason };
    internalValidate(Certificate, AdditionalCertificates, CompleteChainValidation, ValidityMoment, Validity, Reason);
    Res.Validity = Validity[0];
    Res.Reason = Reason[0];
  }

  /**
   * Uses no additional certificates, no complete chain validation and the current time.
   */
  public final void validate(TElX509Certificate Certificate, TElX509CertificateValidatorResult Res) {
    validate(Certificate, null, false, new java.util.Date(), Res);
  }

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
      // Trusted certificates skip all S/MIME checks and go straight to chain validation.
      if (!checkIfTrusted(Certificate)) {

        // Found stays true when no address is given, when there is no subject alternative name, or
        // when it holds no RFC822 names. In those cases no address mismatch is reported.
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
                  // The search starts at index and returns -1 once no RFC822 name is left. The
                  // increment below moves past the name just compared, so every name is tried
                  // once.
                  index = AltName.getContent().findNameByType(TSBGeneralName.gnRFC822Name, index);
                  if (index == -1)
                    break;

                  // Once an RFC822 name exists, the address must match one of them.
                  Found = false;
                  Name = AltName.getContent().getName(index).getRFC822Name();
                  Name = SBStrUtils.stringToLower(SBStrUtils.stringTrim(Name));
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
              // DoContinue starts false. The handler may set it to true to go on despite this
              // failure.
              TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
              TSBCertificateValidity[] Validity = new TSBCertificateValidity[] { Res.Validity };
              int[] Reason = new int[] { Res.Reason };
              triggerAfterValidation(Certificate, null, Validity, Reason, DoContinue);
              Res.Validity = Validity[0];
              Res.Reason = Reason[0];
              if (TSBBoolean.not(DoContinue)) {
                return;
              }

              // Skipping the extended key usage check avoids reporting the same 0x400 reason
              // twice.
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
            // 0x200 marks an address mismatch, and 0x400 marks a key usage failure. Both are OR'ed
            // into Reason.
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

      // validate resets Res to cvOk before checking the chain.
      validate(Certificate, AdditionalCertificates, CompleteChainValidation, ValidityMoment, Res);
    }
  }

  public final void validateForSSL(TElX509Certificate Certificate, String DomainName, String IPAddress, TSBHostRole HostRole, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, TElX509CertificateValidatorResult Res) {
    // Delegates with the extra flag set to false.
    validateForSSL(Certificate, DomainName, IPAddress, HostRole, AdditionalCertificates, CompleteChainValidation, ValidityMoment, false, Res);
  }

}
