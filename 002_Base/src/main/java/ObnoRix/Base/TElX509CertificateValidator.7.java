package ObnoRix.Base;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElX509CertificateValidator extends TSBBaseObject {
  protected boolean FCacheValidationResults;
  protected TElMemoryCertStorage FChainCertificates;
  protected TElMemoryCertStorage FCachedCACertificates;
  protected boolean FValidateInvalidCertificates;
  protected boolean FMandatoryCRLCheck;
  protected boolean FMandatoryOCSPCheck;
  protected boolean FMandatoryRevocationCheck;
  protected boolean FForceCompleteChainValidationForTrusted;
  protected boolean FForceRevocationCheckForRoot;
  protected boolean FImplicitlyTrustSelfSignedCertificates;
  protected ArrayList FValidationStack;
  protected TSBX509RevocationCheckPreference FRevocationCheckPreference;
  protected TSBX509CrossCertificationValidationStrategy FCrossCertificationValidationStrategy;

  /**
   * Validates Certificate breadth-first, one tree level at a time: level 0 is the certificate
   * itself, and each later level holds the candidate CAs found for the previous level's entries.
   * Validity and Reason are single-element out arrays. A null certificate, or one already on
   * FValidationStack, yields cvStorageError and leaves Reason untouched. CompleteChainValidation
   * keeps the walk going past failing entries.
   */
  protected final void internalValidate(final TElX509Certificate Certificate, final TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, final Date ValidityMoment, final TSBCertificateValidity[] Validity, final int[] Reason) {
    TSBBoolean Trusted = new TSBBoolean();
    TSBBoolean DoContinue = new TSBBoolean();
    TSBBoolean DoContinueLocal = new TSBBoolean();
    TSBBoolean CrlExists = new TSBBoolean();
    TSBBoolean OcspExists = new TSBBoolean();
    $SBCertValidator$$_fpc_nestedvars$507 nestedVars = new $SBCertValidator$$_fpc_nestedvars$507();
    String Sfx = "";
    TElX509Certificate CurrentCertificate = null;
    TElX509Certificate CACertificate = null;
    boolean SkipCheck = false;
    TSBCertificateValidity CAValidity = TSBCertificateValidity.cvOk;
    int CAReason = 0;
    TSBCertificateValidity TrustedValidity = TSBCertificateValidity.cvOk;
    int TrustedReason = 0;
    boolean ExtnsOK = false;
    nestedVars.$hiddenCurrPathLen = 0;
    nestedVars.$hiddenAltName = null;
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
    nestedVars.$self = this;
    TSBBoolean.assign(false).fpcDeepCopy(Trusted);
    SkipCheck = false;
    TSBBoolean.assign(false).fpcDeepCopy(DoContinue);
    TSBBoolean.assign(false).fpcDeepCopy(CrlExists);
    TSBBoolean.assign(false).fpcDeepCopy(OcspExists);
    nestedVars.CurrPathLen = 0;
    if (Certificate != null) {
      // A certificate already on FValidationStack is being validated further up the call stack, so
      // it is rejected here instead of being walked again.
      if (!(FValidationStack.indexOf(Certificate) > -1)) {
        if (FCacheValidationResults) {
          final TSBCertificateValidity[] fpcBuf0 = new TSBCertificateValidity[1];
          system.fpc_initialize_array_object(fpcBuf0,0,TSBCertificateValidity.cvOk);
          fpcBuf0[0] = CValidity;
          final int[] fpcBuf1 = new int[1];
          fpcBuf1[0] = CReason;
          // A cache hit returns before the certificate is pushed onto FValidationStack, so nothing
          // needs to be popped.
          if (nestedVars.$self.isCertificateInCache(Certificate,ValidityMoment,fpcBuf0,fpcBuf1)) {
            CValidity = fpcBuf0[0];
            CReason = fpcBuf1[0];
            nestedVars.$self.getDefaultLogger().addLogEntry("Certificate found in the cache, skipping the validation routine");
            Validity[0] = CValidity;
            Reason[0] = CReason;
            return;
          }
        }
        CACerts = new TElX509CACertificateList();
        CurrentValidationResults = new TElX509ChainEntryValidationResultList();
        CAValidationResults = new TElX509ChainEntryValidationResultList();
        LocalCAValidationResults = new TElX509ChainEntryValidationResultList();
        LevelValidationResults = new TElX509ChainEntryValidationResultList();
        // Pushed before the try so the finally block can always pop it, even when a callback or
        // check throws.
        FValidationStack.add_2(Certificate);
        try {
          CurrentValidationResults.add(Certificate, TSBCertificateValidity.cvOk, 0, false, true, false);
          // Certificates bundled in the certificate's chain are imported into FChainCertificates.
          // This method does not remove them again.
          if (Certificate.getChain() != null) {
            FChainCertificates.importFrom(Certificate.getChain(), false);
          }
          TerminateValidation = false;
          // Stays cvInvalid unless a trusted CA is passed through. The final override after the
          // loop depends on it.
          TrustedValidity = TSBCertificateValidity.cvInvalid;
          TrustedReason = 0;
          while (CurrentValidationResults.getCount() != 0) {
            nestedVars.$self.getDefaultLogger()
              .addLogEntry("Starting validation of certificate tree level #" +
              SBStrUtils.intToStr(nestedVars.CurrPathLen) + " (total entries: " +
              SBStrUtils.intToStr(CurrentValidationResults.getCount()) + ")");
            LevelValidationResults.clear();
            CAValidationResults.clear();
            // The entry count is captured once, so the loop covers exactly the entries present
            // when the level started.
            final int fpcBreakCond0 = CurrentValidationResults.getCount()-1;
            if (!(fpcBreakCond0 < 0)) {
              I1 = -1;
              do {
                I1++;
                nestedVars.$self.getDefaultLogger()
                  .addLogEntry("Processing tree level #" + SBStrUtils.intToStr(nestedVars.CurrPathLen) +
                  " entry #" + SBStrUtils.intToStr(I1 + 1));
                CurrentCertificate = CurrentValidationResults.getValidationResults(I1).getCertificate();
                LocalCAValidationResults.clear();
                // Trusted is cleared per entry, so the previous entry's trust never carries over.
                TSBBoolean.assign(false).fpcDeepCopy(Trusted);
                nestedVars.$self
                  .triggerBeforeProcessing(CurrentCertificate, CurrentValidationResults.getValidationResults(
                  I1).getValidity(), CurrentValidationResults.getValidationResults(I1).getReason());
                nestedVars.$self.getDefaultLogger()
                  .certificateProcessingBegin(CurrentCertificate, CurrentValidationResults.getValidationResults(
                  I1).getValidity(), CurrentValidationResults.getValidationResults(I1).getReason());
                addUsedCertificate(CurrentCertificate);
                CAValidity = CurrentValidationResults.getValidationResults(I1).getValidity();
                CAReason = CurrentValidationResults.getValidationResults(I1).getReason();
                SkipCheck = false;
                if (nestedVars.$self.certificateIsBlocked(CurrentCertificate)) {
                  nestedVars.$self.getDefaultLogger().addLogEntry("Certificate is blocked");
                  CAValidity = TSBCertificateValidity.cvInvalid;
                  // A blocked certificate is marked invalid with bit 2048. Its further checks are
                  // skipped unless invalid certificates are validated anyway.
                  CAReason = CAReason | 2048;
                  if (!FValidateInvalidCertificates) {
                    SkipCheck = true;
                  }
                }
                if (!SkipCheck) {
                  TSBBoolean.assign(nestedVars.$self.checkIfTrusted(CurrentCertificate)).fpcDeepCopy(Trusted);
                }
                if (TSBBoolean.assign(Trusted)) {
                  nestedVars.$self.getDefaultLogger().addLogEntry("Certificate is explicitly trusted");
                }
                // The validity period is checked for untrusted certificates, and for trusted ones
                // only when getCheckValidityPeriodForTrusted() is set. A trusted certificate in
                // its valid period ends its own checks unless complete chain validation is forced
                // for trusted certificates.
                if (!SkipCheck &&
                  (TSBBoolean.not(Trusted) || getCheckValidityPeriodForTrusted())) {
                  nestedVars.$self.getDefaultLogger().addLogEntry("Checking validity period");
                  {
                    final TSBCertificateValidity[] fpcBuf1 = new TSBCertificateValidity[1];
                    system.fpc_initialize_array_object(fpcBuf1,0,TSBCertificateValidity.cvOk);
                    fpcBuf1[0] = CAValidity;
                    final int[] fpcBuf2 = new int[1];
                    fpcBuf2[0] = CAReason;
                    nestedVars.$self.checkValidityPeriod(CurrentCertificate,ValidityMoment,fpcBuf1,fpcBuf2);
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
                if (CAValidity == TSBCertificateValidity.cvInvalid &&
                  !FValidateInvalidCertificates) {
                  SkipCheck = true;
                }
                CACerts.clear();
                if (!CurrentCertificate.getSelfSigned()) {
                  // No CA is searched for a trusted certificate unless complete chain validation
                  // is forced for trusted certificates. It then gets the same null placeholder as
                  // a self-signed one.
                  if (!TSBBoolean.and(Trusted, !FForceCompleteChainValidationForTrusted)) {
                    nestedVars.$self.getDefaultLogger()
                      .addLogEntry("Certificate is not self-signed, so looking for its CA(s)");
                    nestedVars.$self.findCA(AdditionalCertificates,CurrentCertificate,CACerts);
                    K = -1;
                    // K is pre-incremented in the condition, so after a removal --K makes the next
                    // pass test the entry that shifted into slot K.
                    while (CACerts.getCount() > ++K) {
                      if (!nestedVars.$self.triggerCACertificateFound(CurrentCertificate,
                        CACerts.getEntries(K).getCertificate(),
                        CACerts.getEntries(K).getTrusted())) {
                        CACerts.remove(K);
                        --K;
                      }
                    }
                    if (CACerts.getCount() != 0) {
                      nestedVars.$self.getDefaultLogger()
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
                          nestedVars.$self.getDefaultLogger()
                            .addLogEntry("  - " +
                            SBCertValidator.getCertIdentifierForLogger(CACerts.getEntries(K).getCertificate()) +
                            Sfx);
                        } while (fpcBreakCond1 != K);
                      }
                    } else {
                      nestedVars.$self.getDefaultLogger()
                        .addLogEntry("No CA certificates have been found");
                      // When no CA is found, the CACertificateNeeded event may supply one. A
                      // non-null result is kept in FCachedCACertificates.
                      CACertificate = null;
                      {
                        final TElX509Certificate[] fpcBuf2 = new TElX509Certificate[1];
                        fpcBuf2[0] = CACertificate;
                        nestedVars.$self.triggerCACertificateNeeded(CurrentCertificate,fpcBuf2);
                        CACertificate = fpcBuf2[0];
                      }
                      if (CACertificate != null) {
                        FCachedCACertificates.add(CACertificate, false);
                      }
                      // Added even when null, so the candidate loop still runs once and reports
                      // the missing CA as an invalid chain.
                      CACerts.add(CACertificate, false, true);
                    }
                  } else {
                    // A null placeholder makes the candidate loop run exactly once, with no CA to
                    // check against.
                    CACertificate = null;
                    CACerts.add(null, false, false);
                    nestedVars.$self.getDefaultLogger()
                      .addLogEntry("Certificate is self-signed or trusted, no chain validation will be performed");
                  }
                } else {
                  CACertificate = null;
                  CACerts.add(null, false, false);
                  nestedVars.$self.getDefaultLogger()
                    .addLogEntry("Certificate is self-signed or trusted, no chain validation will be performed");
                }
                if (CACerts.getCount() == 0) {
                  nestedVars.$self.getDefaultLogger()
                    .addLogEntry("WARNING: Inconsistent state reached. CA list is empty while it shouldn't.");
                }
                final int fpcBreakCond1 = CACerts.getCount()-1;
                if (!(fpcBreakCond1 < 0)) {
                  K = -1;
                  do {
                    K++;
                    CACertificate = CACerts.getEntries(K).getCertificate();
                    nestedVars.$self.getDefaultLogger()
                      .addLogEntry("Processing CA certificate " + SBStrUtils.intToStr(
                      K + 1) + " of " + SBStrUtils.intToStr(CACerts.getCount()) + " (" +
                      SBCertValidator.getCertIdentifierForLogger(CACertificate) + ")");
                    // Each candidate CA starts from the entry's own validity and reason, so one
                    // candidate's outcome never leaks into the checks of the next.
                    LocalValidity = CAValidity;
                    LocalReason = CAReason;
                    nestedVars.$self.triggerBeforeValidation(CurrentCertificate, CACertificate);
                    nestedVars.$self.getDefaultLogger()
                      .certificateValidationBegin(CurrentCertificate, CACertificate, LocalValidity, LocalReason);
                    if (CACertificate == null) {
                      nestedVars.$self.getDefaultLogger()
                        .addLogEntry("CA entry is NULL, meaning this certificate is either self-signed (OK), or we were unable to retrieve a CA certificate for it (not that good)");
                    } else {
                      TSBBoolean.assign(CACerts.getEntries(K).getTrusted()).fpcDeepCopy(Trusted);
                      if (!TSBBoolean.assign(Trusted)) {
                        nestedVars.$self.getDefaultLogger()
                          .addLogEntry("The processed CA certificate is not explicitly trusted");
                      } else {
                        nestedVars.$self.getDefaultLogger()
                          .addLogEntry("The processed CA certificate is explicitly trusted");
                      }
                    }
                    if (!SkipCheck) {
                      if (!CurrentCertificate.getSelfSigned()) {
                        if (CACertificate != null) {
                          // Clears bit 32, which the entry may carry in from its own state. It is
                          // set again below when the candidate is null.
                          LocalReason = LocalReason & ~32;
                          nestedVars.$self.getDefaultLogger()
                            .addLogEntry("Checking CA certificate extensions");
                          // Extensions are checked before the signature. If they fail, the
                          // signature is not checked at all.
                          ExtnsOK = $internalValidate$1737$validateCAExtensions(nestedVars,CurrentCertificate,CACertificate);
                          if (!ExtnsOK) {
                            LocalValidity = TSBCertificateValidity.cvInvalid;
                            LocalReason = LocalReason | 64;
                          } else {
                            if (!CurrentCertificate.validateWithCA(CACertificate)) {
                              nestedVars.$self.getDefaultLogger()
                                .addLogEntry("Certificate signature is invalid");
                              LocalReason = LocalReason | 16;
                              LocalValidity = TSBCertificateValidity.cvInvalid;
                            }
                          }
                        } else {
                          nestedVars.$self.getDefaultLogger()
                            .addLogEntry("CA certificate not found for this certificate, can\'t proceed with chain validation");
                          nestedVars.$self.getDefaultLogger()
                            .addLogEntry("(certificate expected: " + CurrentCertificate.getIssuerRDN().saveToDNString() + ")");
                          LocalValidity = TSBCertificateValidity.cvInvalid;
                          LocalReason = LocalReason | 32;
                        }
                      } else {
                        nestedVars.$self.getDefaultLogger()
                          .addLogEntry("Certificate is self-signed and is a CA for itself");
                        CACertificate = CurrentCertificate;
                        if (!CurrentCertificate.validate()) {
                          nestedVars.$self.getDefaultLogger()
                            .addLogEntry("Certificate signature is invalid");
                          LocalReason = LocalReason | 16;
                          LocalValidity = TSBCertificateValidity.cvInvalid;
                        } else {
                          nestedVars.$self.getDefaultLogger()
                            .addLogEntry("Certificate signature is OK");
                          if (!TSBBoolean.assign(Trusted)) {
                            LocalValidity = TSBCertificateValidity.cvSelfSigned;
                          } else {
                            LocalValidity = TSBCertificateValidity.cvOk;
                          }
                        }
                        // Implicit trust only lifts cvSelfSigned to cvOk. A self-signed
                        // certificate with a bad signature stays invalid.
                        if (FImplicitlyTrustSelfSignedCertificates &&
                          LocalValidity == TSBCertificateValidity.cvSelfSigned) {
                          LocalValidity = TSBCertificateValidity.cvOk;
                        }
                      }
                      // Self-signed certificates skip revocation checks unless
                      // FForceRevocationCheckForRoot is set. In that case CACertificate is the
                      // certificate itself.
                      if (!CurrentCertificate.getSelfSigned() ||
                        FForceRevocationCheckForRoot) {
                        nestedVars.$self.getDefaultLogger()
                          .addLogEntry("Running revocation check");
                        // Reset for every candidate, so revocation sources found for a previous CA
                        // do not count toward this one's mandatory check.
                        TSBBoolean.assign(false).fpcDeepCopy(CrlExists);
                        TSBBoolean.assign(false).fpcDeepCopy(OcspExists);
                        // Ordinal 1 tries OCSP first and falls back to CRL when no OCSP source was
                        // found or bit 256 is set. Ordinal 0 mirrors this with CRL first and bit
                        // 128. Ordinal 2 runs both. Any other ordinal runs neither, yet still logs
                        // completion.
                        if (FRevocationCheckPreference.fpcOrdinal() == 1) {
                          nestedVars.$self.getDefaultLogger()
                            .addLogEntry("Revocation check preference: OCSP then CRL");
                          if (getCheckOCSP() &&
                            (LocalValidity != TSBCertificateValidity.cvInvalid ||
                            FValidateInvalidCertificates)) {
                            final TSBCertificateValidity[] fpcBuf2 = new TSBCertificateValidity[1];
                            system.fpc_initialize_array_object(fpcBuf2,0,TSBCertificateValidity.cvOk);
                            fpcBuf2[0] = LocalValidity;
                            final int[] fpcBuf3 = new int[1];
                            fpcBuf3[0] = LocalReason;
                            nestedVars.$self
                              .performOCSPCheck(AdditionalCertificates,CurrentCertificate,CACertificate,ValidityMoment,fpcBuf2,fpcBuf3,OcspExists);
                            LocalValidity = fpcBuf2[0];
                            LocalReason = fpcBuf3[0];
                          }
                          if (TSBBoolean.not(OcspExists) || (LocalReason & 256) == 256) {
                            nestedVars.$self.getDefaultLogger()
                              .addLogEntry("OCSP check was not possible or unsuccessful, proceeding with CRL check");
                            if (getCheckCRL() && (LocalValidity != TSBCertificateValidity.cvInvalid
                              || FValidateInvalidCertificates)) {
                              final TSBCertificateValidity[] fpcBuf3 = new TSBCertificateValidity[1];
                              system.fpc_initialize_array_object(fpcBuf3,0,TSBCertificateValidity.cvOk);
                              fpcBuf3[0] = LocalValidity;
                              final int[] fpcBuf4 = new int[1];
                              fpcBuf4[0] = LocalReason;
                              nestedVars.$self
                                .performCRLCheck(AdditionalCertificates,CurrentCertificate,CACertificate,ValidityMoment,fpcBuf3,fpcBuf4,CrlExists);
                              LocalValidity = fpcBuf3[0];
                              LocalReason = fpcBuf4[0];
                            }
                          }
                        } else if (FRevocationCheckPreference.fpcOrdinal() == 0) {
                          nestedVars.$self.getDefaultLogger()
                            .addLogEntry("Revocation check preference: CRL then OCSP");
                          if (getCheckCRL() && (LocalValidity != TSBCertificateValidity.cvInvalid
                            || FValidateInvalidCertificates)) {
                            final TSBCertificateValidity[] fpcBuf4 = new TSBCertificateValidity[1];
                            system.fpc_initialize_array_object(fpcBuf4,0,TSBCertificateValidity.cvOk);
                            fpcBuf4[0] = LocalValidity;
                            final int[] fpcBuf5 = new int[1];
                            fpcBuf5[0] = LocalReason;
                            nestedVars.$self
                              .performCRLCheck(AdditionalCertificates,CurrentCertificate,CACertificate,ValidityMoment,fpcBuf4,fpcBuf5,CrlExists);
                            LocalValidity = fpcBuf4[0];
                            LocalReason = fpcBuf5[0];
                          }
                          if (TSBBoolean.not(CrlExists) || (LocalReason & 128) == 128) {
                            nestedVars.$self.getDefaultLogger()
                              .addLogEntry("CRL check was not possible or unsuccessful, proceeding with OCSP check");
                            if (getCheckOCSP() &&
                              (LocalValidity != TSBCertificateValidity.cvInvalid ||
                              FValidateInvalidCertificates)) {
                              final TSBCertificateValidity[] fpcBuf5 = new TSBCertificateValidity[1];
                              system.fpc_initialize_array_object(fpcBuf5,0,TSBCertificateValidity.cvOk);
                              fpcBuf5[0] = LocalValidity;
                              final int[] fpcBuf6 = new int[1];
                              fpcBuf6[0] = LocalReason;
                              nestedVars.$self
                                .performOCSPCheck(AdditionalCertificates,CurrentCertificate,CACertificate,ValidityMoment,fpcBuf5,fpcBuf6,OcspExists);
                              LocalValidity = fpcBuf5[0];
                              LocalReason = fpcBuf6[0];
                            }
                          }
                        } else if (FRevocationCheckPreference.fpcOrdinal() == 2) {
                          nestedVars.$self.getDefaultLogger()
                            .addLogEntry("Revocation check preference: CRL and OCSP");
                          if (getCheckCRL() && (LocalValidity != TSBCertificateValidity.cvInvalid
                            || FValidateInvalidCertificates)) {
                            final TSBCertificateValidity[] fpcBuf6 = new TSBCertificateValidity[1];
                            system.fpc_initialize_array_object(fpcBuf6,0,TSBCertificateValidity.cvOk);
                            fpcBuf6[0] = LocalValidity;
                            final int[] fpcBuf7 = new int[1];
                            fpcBuf7[0] = LocalReason;
                            nestedVars.$self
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
                            nestedVars.$self
                              .performOCSPCheck(AdditionalCertificates,CurrentCertificate,CACertificate,ValidityMoment,fpcBuf7,fpcBuf8,OcspExists);
                            LocalValidity = fpcBuf7[0];
                            LocalReason = fpcBuf8[0];
                          }
                        }
                        // Applies only when a revocation check is mandatory but neither kind is
                        // mandatory by itself. The result becomes invalid if the single source
                        // present has its bit set (128 for CRL, 256 for OCSP), or if both sources
                        // are present and both bits are set. If neither source exists, this block
                        // leaves the result unchanged.
                        if (!FMandatoryCRLCheck && !FMandatoryOCSPCheck && FMandatoryRevocationCheck) {
                          if ((TSBBoolean.and(CrlExists, TSBBoolean.not(OcspExists)) &&
                            (LocalReason & 128) == 128) ||
                            (TSBBoolean.and(OcspExists, TSBBoolean.not(CrlExists)) &&
                            (LocalReason & 256) == 256)) {
                            LocalValidity = TSBCertificateValidity.cvInvalid;
                            nestedVars.$self.getDefaultLogger()
                              .addLogEntry("Failed to retrieve adequate revocation information");
                          } else if (TSBBoolean.and(OcspExists, CrlExists)) {
                            if ((LocalReason & 128) == 128 && (LocalReason & 256) == 256) {
                              LocalValidity = TSBCertificateValidity.cvInvalid;
                              nestedVars.$self.getDefaultLogger()
                                .addLogEntry("Failed to retrieve adequate revocation information");
                            }
                          }
                        }
                        nestedVars.$self.getDefaultLogger()
                          .addLogEntry("Revocation check completed");
                      }
                    }
                    // Continuing past this candidate is allowed when it validated as cvOk or when
                    // the whole chain must be walked. The after-validation handler may still
                    // change this.
                    TSBBoolean.assign(LocalValidity == TSBCertificateValidity.cvOk || CompleteChainValidation).fpcDeepCopy(DoContinueLocal);
                    // For a self-signed certificate CACertificate was set to the certificate
                    // itself. It is reset to null so the logger, the event and the result entry
                    // all record no separate CA.
                    if (CurrentCertificate == CACertificate) {
                      CACertificate = null;
                    }
                    nestedVars.$self.getDefaultLogger()
                      .certificateValidationEnd(CurrentCertificate, CACertificate, LocalValidity, LocalReason);
                    {
                      final TSBCertificateValidity[] fpcBuf8 = new TSBCertificateValidity[1];
                      system.fpc_initialize_array_object(fpcBuf8,0,TSBCertificateValidity.cvOk);
                      fpcBuf8[0] = LocalValidity;
                      final int[] fpcBuf9 = new int[1];
                      fpcBuf9[0] = LocalReason;
                      nestedVars.$self
                        .triggerAfterValidation(CurrentCertificate,CACertificate,fpcBuf8,fpcBuf9,DoContinueLocal);
                      LocalValidity = fpcBuf8[0];
                      LocalReason = fpcBuf9[0];
                    }
                    LocalCAValidationResults.add(CACertificate, LocalValidity, LocalReason, TSBBoolean.assign(Trusted), TSBBoolean.assign(DoContinueLocal), true);
                  } while (fpcBreakCond1 != K);
                }
                {
                  final TSBCertificateValidity[] fpcBuf9 = new TSBCertificateValidity[1];
                  system.fpc_initialize_array_object(fpcBuf9,0,TSBCertificateValidity.cvOk);
                  fpcBuf9[0] = CAValidity;
                  final int[] fpcBuf10 = new int[1];
                  fpcBuf10[0] = CAReason;
                  // Merges the per-candidate results into the entry's validity, reason, Trusted
                  // and DoContinue.
                  nestedVars.$self
                    .filterResults(LocalCAValidationResults,CurrentCertificate,CompleteChainValidation,fpcBuf9,fpcBuf10,Trusted,DoContinue);
                  CAValidity = fpcBuf9[0];
                  CAReason = fpcBuf10[0];
                }
                LevelValidationResults.add(CurrentCertificate, CAValidity, CAReason, TSBBoolean.assign(Trusted), TSBBoolean.assign(DoContinue), false);
                final int strategy = FCrossCertificationValidationStrategy.fpcOrdinal();
                // Strategies 1 and 3 stop at the first level entry whose merged validity is not
                // cvOk, unless the caller asked for complete chain validation. Validity and Reason
                // then carry that entry's result.
                if (CAValidity != TSBCertificateValidity.cvOk &&
                  (strategy == 1 || strategy == 3) &&
                  !CompleteChainValidation) {
                  nestedVars.$self
                    .getDefaultLogger()
                    .addLogEntry("Current level CA validity is not OK. Current processing strategy instructs us to terminate the validation process.");
                  Validity[0] = CAValidity;
                  Reason[0] = CAReason;
                  CAValidationResults.clear();
                  TerminateValidation = true;
                } else {
                  // A level entry that is cvOk with a trusted CA either records the trusted result
                  // and keeps walking, or ends the walk, depending on the flags and the strategy.
                  if (TSBBoolean.and(CAValidity == TSBCertificateValidity.cvOk, Trusted)) {
                    nestedVars.$self
                      .getDefaultLogger()
                      .addLogEntry("At least one CA certificate is trusted");
                    // Forced or complete validation keeps walking but remembers this trusted
                    // result for the final override.
                    if (FForceCompleteChainValidationForTrusted || CompleteChainValidation) {
                      nestedVars.$self
                        .getDefaultLogger()
                        .addLogEntry("But we are instructed to continue the validation until the whole chain is processed");
                      TrustedValidity = CAValidity;
                      TrustedReason = CAReason;
                    } else if (strategy != 0 && strategy != 2 && strategy != 3) {
                      // strategies 0, 2 and 3 stop at a trusted CA
                      nestedVars.$self
                        .getDefaultLogger()
                        .addLogEntry("But we are instructed to continue the validation until the whole chain is processed");
                      TrustedValidity = CAValidity;
                      TrustedReason = CAReason;
                    } else {
                      nestedVars.$self
                        .getDefaultLogger()
                        .addLogEntry("We are instructed not to perform chain validation for it");
                      // The walk ends here with the trusted level's result. CAValidationResults is
                      // cleared so no further level is queued.
                      Validity[0] = CAValidity;
                      Reason[0] = CAReason;
                      CAValidationResults.clear();
                      TerminateValidation = true;
                    }
                  }
                }
                nestedVars.$self
                  .getDefaultLogger()
                  .certificateProcessingEnd(CurrentCertificate, CAValidity, CAReason);
                // DoContinue is reset from TerminateValidation before the after-processing event.
                // The handler can then either stop the walk or cancel a termination, and the value
                // it leaves is read back right after.
                TSBBoolean.assign(!TerminateValidation).fpcDeepCopy(DoContinue);
                {
                  final TSBCertificateValidity[] fpcBuf10 = new TSBCertificateValidity[1];
                  system.fpc_initialize_array_object(fpcBuf10,0,TSBCertificateValidity.cvOk);
                  fpcBuf10[0] = CAValidity;
                  final int[] fpcBuf11 = new int[1];
                  fpcBuf11[0] = CAReason;
                  nestedVars.$self
                    .triggerAfterProcessing(CurrentCertificate,fpcBuf10,fpcBuf11,DoContinue);
                  CAValidity = fpcBuf10[0];
                  CAReason = fpcBuf11[0];
                }
                TerminateValidation = TSBBoolean.not(DoContinue);
                // The cache is written before the termination check, so the entry that stops the
                // walk is cached too.
                if (FCacheValidationResults) {
                  nestedVars.$self
                    .addCertificateToCache(CurrentCertificate,ValidityMoment,CAValidity,CAReason);
                }
                if (TerminateValidation) {
                  nestedVars.$self
                    .getDefaultLogger()
                    .addLogEntry("Terminating CA validation loop");
                  break;
                }
                // Only entries that did not terminate pass their candidate CAs on to the next
                // level, because the break above skips this call.
                nestedVars.$self
                  .appendResults(LocalCAValidationResults,CAValidationResults);
              } while (fpcBreakCond0 != I1);
            }
            nestedVars.$self
              .getDefaultLogger()
              .addLogEntry("Finished processing tree level #" +
              SBStrUtils.intToStr(nestedVars.CurrPathLen));
            nestedVars.$self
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
              nestedVars.$self
                .filterResults(LevelValidationResults,null,CompleteChainValidation,fpcBuf11,fpcBuf12,Trusted,DoContinue);
              CAValidity = fpcBuf11[0];
              CAReason = fpcBuf12[0];
            }
            nestedVars.$self
              .getDefaultLogger()
              .addLogEntry("Level validity is " +
              nestedVars.$self.getDefaultLogger().getValidityString(CAValidity) +
              ", reason is " +
              nestedVars.$self.getDefaultLogger().getValidityReasonString(CAReason) +
              "; flagging that as interim final validity.");
            // The first level writes its result directly. Later levels only downgrade cvOk to
            // cvChainUnvalidated and OR their reason bits in, so a failing CA never replaces the
            // end certificate's own validity.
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
              nestedVars.$self
                .getDefaultLogger()
                .addLogEntry("Terminating main validation loop");
              break;
            }
            // The CA results gathered at this level become the next level's work list. The emptied
            // list is reused as the next CAValidationResults after being cleared at the top of the
            // loop.
            TmpValidationResults = CurrentValidationResults;
            CurrentValidationResults = CAValidationResults;
            CAValidationResults = TmpValidationResults;
            nestedVars.CurrPathLen++;
            nestedVars.$self
              .getDefaultLogger()
              .addLogEntry("Proceeding to tree level #" +
              SBStrUtils.intToStr(nestedVars.CurrPathLen) + " with " +
              SBStrUtils.intToStr(CurrentValidationResults.getCount()) +
              " certificates");
          }
          // TrustedValidity starts as cvInvalid, so this holds only when a level with a trusted,
          // valid CA was passed through because the walk was told to continue.
          if (TrustedValidity == TSBCertificateValidity.cvOk) {
            nestedVars.$self
              .getDefaultLogger()
              .addLogEntry("One of intermediary CA certificates is trusted, checking if we can pass that as the final validation result");
            final int strategy = getCrossCertificationValidationStrategy().fpcOrdinal();
            // Strategies other than 0, 2 and 3 adopt the trusted result only if the final validity
            // is cvOk or cvChainUnvalidated. Strategies 0, 2 and 3 adopt it unconditionally.
            if (strategy != 0 && strategy != 2 && strategy != 3) {
              if (Validity[0] == TSBCertificateValidity.cvOk || Validity[0] ==
                TSBCertificateValidity.cvChainUnvalidated) {
                Validity[0] = TrustedValidity;
                Reason[0] = TrustedReason;
                nestedVars.$self
                  .getDefaultLogger()
                  .addLogEntry("Yes, the chosen strategy and final validity allow us to do that");
              }
            } else {
              Validity[0] = TrustedValidity;
              Reason[0] = TrustedReason;
              nestedVars.$self
                .getDefaultLogger()
                .addLogEntry("Yes, the chosen strategy allows us to do that");
            }
          }
        } finally {
          // Always popped, so a later validation of the same certificate is not mistaken for a
          // re-entrant one.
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
}
