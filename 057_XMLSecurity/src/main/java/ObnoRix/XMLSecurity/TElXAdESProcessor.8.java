package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBaseObject;
import java.util.Date;

public abstract class TElXAdESProcessor extends TSBBaseObject
{
  /**
   * Carries the target storage and the owning processor into the static CRL helpers.
   */
  public static final class CRLExtractionState
  {
    protected TElCustomCRLStorage CRLs;
    protected TElXAdESProcessor self;
  }

  /**
   * Carries the target list and the owning processor into the static OCSP helpers.
   */
  public static final class OCSPExtractionState
  {
    protected ArrayList OCSPResponses;
    protected TElXAdESProcessor self;
  }

  /**
   * Collects every CRL reachable from the qualifying properties into CRLs, skipping any that
   * sameCRL already matches there. Embedded values go in first, then retrieved references, then
   * timestamp validation data. On a duplicate, the first instance wins, so this order decides
   * which object is kept. Nothing is added when FQualifyingProperties is null.
   */
  public final void extractAllCRLs(TElCustomCRLStorage CRLs)
  {
    CRLExtractionState state = new CRLExtractionState();

    state.self = this;
    state.CRLs = CRLs;
    if (state.self.FQualifyingProperties != null) {
      // Forms are ordered by xAdESFormGreaterOrEqual. Embedded values need form 7 or higher, while
      // references need only form 5.
      if (SBXMLAdES.xAdESFormGreaterOrEqual(state.self.FXAdESForm, (short) 7)) {
        addCRLRevocationValues(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRevocationValues());
        // Attribute revocation values are read only from version 3 on. Attribute references are
        // read for every version except 1, so version 2 gets references without values.
        if (state.self.FXAdESVersion >= 3) {
          addCRLRevocationValues(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationValues());
        }
      }

      if (SBXMLAdES.xAdESFormGreaterOrEqual(state.self.FXAdESForm, (short) 5)) {
        addCRLRevocationRefs(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs());
        if (state.self.FXAdESVersion != 1) {
          addCRLRevocationRefs(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs());
        }
      }

      // Timestamp validation data is scanned only from version 4 on.
      if (state.self.FXAdESVersion >= 4) {
        TElXMLTimeStampValidationDataList TSPValidationDataList = state.self.getTimeStampValidationDataList();
        for (int i = 0, endRet1 = TSPValidationDataList.getCount() - 1; i <= endRet1; i++)
          addCRLRevocationValues(state, TSPValidationDataList.getTimeStampValidationData(i).getRevocationValues());
      }

    }
  }

  /**
   * A linear scan over the storage, so filling it costs quadratic comparisons. The storage must be
   * non-null.
   */
  public static final boolean containCRL(CRLExtractionState state, TElCertificateRevocationList CRL)
  {
    boolean result = false;
    result = false;
    for (int i = 0, endRet1 = state.CRLs.getCount() - 1; i <= endRet1; i++) {
      if (state.CRLs.getCRL(i).sameCRL(CRL, true)) {
        result = true;
        return result;
      }

    }

    return result;
  }

  /**
   * Each reference is resolved through doRetrieveCRL by its identifier URI. A null result is
   * skipped, and an empty reference set is skipped as a whole.
   */
  public static final void addCRLRevocationRefs(CRLExtractionState state, TElXMLCompleteRevocationRefs RevRefs)
  {
    TElXMLCRLRef CRLRef = null;
    TElCertificateRevocationList CRL = null;

    CRL = null;
    if (!RevRefs.isEmpty()) {
      for (int i = 0, endRet1 = RevRefs.getCRLRefs().getCount() - 1; i <= endRet1; i++) {
        CRLRef = RevRefs.getCRLRefs().getCRLRef(i);

        // Retrieve the referenced CRL; it may be left null.
        TElCertificateRevocationList[] lists = new TElCertificateRevocationList[] { CRL };
        state.self.doRetrieveCRL(CRLRef.getCRLIdentifier().getURI(), CRLRef, lists);
        // The array is seeded with the previous iteration's CRL, so a handler that leaves the slot
        // alone hands that CRL back. Since it was already stored, containCRL rejects it and
        // nothing is added twice.
        CRL = lists[0];

        if (CRL != null && !containCRL(state, CRL)) {
          state.CRLs.add(CRL);
        }

      }
    }
  }

  public static final void addCRLRevocationValues(CRLExtractionState state, TElXMLRevocationValues RevValues)
  {
    TElCertificateRevocationList CRL = null;
    if (!RevValues.isEmpty()) {
      for (int i = 0, endRet1 = RevValues.getCRLValues().getCount() - 1; i <= endRet1; i++) {
        CRL = RevValues.getCRLValues().getCRL(i);
        if (!containCRL(state, CRL)) {
          state.CRLs.add(CRL);
        }

      }
    }
  }

  /**
   * Same walk and order as extractAllCRLs, but for OCSP responses. The list receives new objects
   * copied with assign rather than the source responses.
   */
  public final void extractAllOCSPResponses(ArrayList OCSPResponses)
  {
    OCSPExtractionState state = new OCSPExtractionState();

    state.self = this;
    state.OCSPResponses = OCSPResponses;
    if (state.self.FQualifyingProperties != null) {
      if (SBXMLAdES.xAdESFormGreaterOrEqual(state.self.FXAdESForm, (short) 7)) {
        addOCSPRevocationValues(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRevocationValues());
        if (state.self.FXAdESVersion >= 3) {
          addOCSPRevocationValues(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationValues());
        }
      }

      if (SBXMLAdES.xAdESFormGreaterOrEqual(state.self.FXAdESForm, (short) 5)) {
        addOCSPRevocationRefs(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs());
        if (state.self.FXAdESVersion != 1) {
          addOCSPRevocationRefs(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs());
        }
      }

      if (state.self.FXAdESVersion >= 4) {
        TElXMLTimeStampValidationDataList TSPValidationDataList = state.self.getTimeStampValidationDataList();
        for (int i = 0, endRet1 = TSPValidationDataList.getCount() - 1; i <= endRet1; i++)
          addOCSPRevocationValues(state, TSPValidationDataList.getTimeStampValidationData(i).getRevocationValues());
      }

    }
  }

  public static final boolean containOCSPResponse(OCSPExtractionState state, TElOCSPResponse OCSPResponse)
  {
    boolean result = false;
    result = false;
    for (int i = 0, endRet1 = state.OCSPResponses.getCount() - 1; i <= endRet1; i++) {
      // Every list item is cast to TElOCSPResponse, so anything else placed in OCSPResponses
      // raises ClassCastException.
      if (OCSPResponse.equalsTo((TElOCSPResponse)state.OCSPResponses.getItem(i))) {
        result = true;
        return result;
      }

    }

    return result;
  }

  public static final void addOCSPRevocationRefs(OCSPExtractionState state, TElXMLCompleteRevocationRefs RevRefs)
  {
    TElXMLOCSPRef OCSPRef = null;
    TElOCSPResponse OCSPResponse = null;
    TElOCSPResponse TmpOCSPResponse = null;

    TmpOCSPResponse = null;
    if (!RevRefs.isEmpty()) {
      for (int i = 0, endRet1 = RevRefs.getOCSPRefs().getCount() - 1; i <= endRet1; i++) {
        OCSPRef = RevRefs.getOCSPRefs().getOCSPRef(i);

        // Retrieve the referenced OCSP response; it may be left null.
        TElOCSPResponse[] responses = new TElOCSPResponse[] { TmpOCSPResponse };
        state.self.doRetrieveOCSPResponse(OCSPRef.getOCSPIdentifier().getURI(), OCSPRef, responses);
        // A handler that leaves the slot unchanged returns the previous response again.
        // containOCSPResponse then finds its copy already in the list, so no duplicate is added.
        TmpOCSPResponse = responses[0];

        if (TmpOCSPResponse != null && !containOCSPResponse(state, TmpOCSPResponse)) {
          // The copy is added before assign runs. If assign throws, an empty response is left in
          // the list.
          OCSPResponse = new TElOCSPResponse();
          state.OCSPResponses.add(OCSPResponse);
          OCSPResponse.assign(TmpOCSPResponse);
        }

      }
    }
  }

  public static final void addOCSPRevocationValues(OCSPExtractionState state, TElXMLRevocationValues RevValues)
  {
    TElOCSPResponse OCSPResponse = null;

    if (!RevValues.isEmpty()) {
      for (int i = 0, endRet1 = RevValues.getOCSPValues().getCount() - 1; i <= endRet1; i++) {
        if (!containOCSPResponse(state, RevValues.getOCSPValues().getOCSPResponse(i))) {
          // The new object is added first and filled afterwards, the same as in
          // addOCSPRevocationRefs.
          OCSPResponse = new TElOCSPResponse();
          state.OCSPResponses.add(OCSPResponse);
          OCSPResponse.assign(RevValues.getOCSPValues().getOCSPResponse(i));
        }

      }
    }
  }

  protected TSBXAdESBeforeSaveUnsignedPropertyEvent FOnBeforeSaveUnsignedProperty;
  protected TSBXAdESBeforeCertificateValidateEvent FOnBeforeCertificateValidate;
  protected TSBXAdESAfterCertificateValidateEvent FOnAfterCertificateValidate;
  protected TSBXAdESCertificateNeededEvent FOnCertificateNeeded;
  protected TSBXAdESStoreCertificateEvent FOnStoreCertificate;
  protected TSBXAdESStoreCRLEvent FOnStoreCRL;
  protected TSBXAdESStoreOCSPResponseEvent FOnStoreOCSPResponse;
  protected TElCustomCertStorage FTrustedCertificates;
  protected TElX509CertificateValidator FCertificateValidator;
  protected TElCustomCryptoProviderManager FCryptoProviderManager;
  /**
   * Set of XAdESOption-s that define the behavior of the XAdES Processor.
   */
  public int getXAdESOptions() { int result = 0; result = FXAdESOptions; return result; }
  public void setXAdESOptions(int __fpc_newval__) { FXAdESOptions = __fpc_newval__; }

  protected int FXAdESOptions;
  public int getGracePeriod() { int result = 0; result = FGracePeriod; return result; }
  public void setGracePeriod(int __fpc_newval__) { FGracePeriod = __fpc_newval__; }

  protected int FGracePeriod;
  public boolean getForceCompleteChainValidation() { boolean result = false; result = FForceCompleteChainValidation; return result; }
  public void setForceCompleteChainValidation(boolean Value) { FForceCompleteChainValidation = Value; }

  protected boolean FForceCompleteChainValidation;
  /**
   * Set to true to ignore certificate chain validation errors.
   */
  public boolean getIgnoreChainValidationErrors() { boolean result = false; result = FIgnoreChainValidationErrors; return result; }
  public void setIgnoreChainValidationErrors(boolean __fpc_newval__) { FIgnoreChainValidationErrors = __fpc_newval__; }

  protected boolean FIgnoreChainValidationErrors;
  public boolean getOfflineMode() { boolean result = false; result = FOfflineMode; return result; }
  public void setOfflineMode(boolean __fpc_newval__) { FOfflineMode = __fpc_newval__; }

  protected boolean FOfflineMode;
  public short getTimestampCanonicalizationMethod() { short result = 0; result = FTimestampCanonicalizationMethod; return result; }
  public void setTimestampCanonicalizationMethod(short __fpc_newval__) { FTimestampCanonicalizationMethod = __fpc_newval__; }

  protected short FTimestampCanonicalizationMethod;
  public Date getValidationMoment() { Date result = null; result = FValidationMoment; return result; }
  /**
   * The Date is stored by reference, so later changes to the caller's object change the validation
   * moment too.
   */
  public void setValidationMoment(Date __fpc_newval__) { FValidationMoment = __fpc_newval__; }

  protected Date FValidationMoment;
  public TElCustomCertStorage getTrustedCertificates() { TElCustomCertStorage result = null; result = FTrustedCertificates; return result; }

  /**
   * Crypto Provider Manager that provides cryptographic services.
   */
  public TElCustomCryptoProviderManager getCryptoProviderManager() { TElCustomCryptoProviderManager result = null; result = FCryptoProviderManager; return result; }

  /**
   * Certificate Validator used to validate certificates.
   */
  public TElX509CertificateValidator getCertificateValidator() { TElX509CertificateValidator result = null; result = FCertificateValidator; return result; }

  /**
   * Returns a fresh object filled from the stored handler, so changing the result does not affect
   * the processor. The field must be non-null or this throws NullPointerException. The other event
   * getters follow the same rule.
   */
  public TSBXAdESBeforeSaveUnsignedPropertyEvent getOnBeforeSaveUnsignedProperty() { TSBXAdESBeforeSaveUnsignedPropertyEvent result = new TSBXAdESBeforeSaveUnsignedPropertyEvent(); FOnBeforeSaveUnsignedProperty.fpcDeepCopy(result); return result; }
  /**
   * Copies into the existing field instead of replacing the reference. A null argument throws
   * NullPointerException, and the same holds for every event setter.
   */
  public void setOnBeforeSaveUnsignedProperty(TSBXAdESBeforeSaveUnsignedPropertyEvent __fpc_newval__) { __fpc_newval__.fpcDeepCopy(FOnBeforeSaveUnsignedProperty); }

  public TSBXAdESBeforeCertificateValidateEvent getOnBeforeCertificateValidate() { TSBXAdESBeforeCertificateValidateEvent result = new TSBXAdESBeforeCertificateValidateEvent(); FOnBeforeCertificateValidate.fpcDeepCopy(result); return result; }
  public void setOnBeforeCertificateValidate(TSBXAdESBeforeCertificateValidateEvent __fpc_newval__) { __fpc_newval__.fpcDeepCopy(FOnBeforeCertificateValidate); }

  public TSBXAdESAfterCertificateValidateEvent getOnAfterCertificateValidate() { TSBXAdESAfterCertificateValidateEvent result = new TSBXAdESAfterCertificateValidateEvent(); FOnAfterCertificateValidate.fpcDeepCopy(result); return result; }
  public void setOnAfterCertificateValidate(TSBXAdESAfterCertificateValidateEvent __fpc_newval__) { __fpc_newval__.fpcDeepCopy(FOnAfterCertificateValidate); }

  public TSBXAdESCertificateNeededEvent getOnCertificateNeeded() { TSBXAdESCertificateNeededEvent result = new TSBXAdESCertificateNeededEvent(); FOnCertificateNeeded.fpcDeepCopy(result); return result; }
  public void setOnCertificateNeeded(TSBXAdESCertificateNeededEvent __fpc_newval__) { __fpc_newval__.fpcDeepCopy(FOnCertificateNeeded); }

  public TSBXAdESStoreCertificateEvent getOnStoreCertificate() { TSBXAdESStoreCertificateEvent result = new TSBXAdESStoreCertificateEvent(); FOnStoreCertificate.fpcDeepCopy(result); return result; }
  public void setOnStoreCertificate(TSBXAdESStoreCertificateEvent __fpc_newval__) { __fpc_newval__.fpcDeepCopy(FOnStoreCertificate); }

  public TSBXAdESStoreCRLEvent getOnStoreCRL() { TSBXAdESStoreCRLEvent result = new TSBXAdESStoreCRLEvent(); FOnStoreCRL.fpcDeepCopy(result); return result; }
  public void setOnStoreCRL(TSBXAdESStoreCRLEvent __fpc_newval__) { __fpc_newval__.fpcDeepCopy(FOnStoreCRL); }

  public TSBXAdESStoreOCSPResponseEvent getOnStoreOCSPResponse() { TSBXAdESStoreOCSPResponseEvent result = new TSBXAdESStoreOCSPResponseEvent(); FOnStoreOCSPResponse.fpcDeepCopy(result); return result; }
  public void setOnStoreOCSPResponse(TSBXAdESStoreOCSPResponseEvent __fpc_newval__) { __fpc_newval__.fpcDeepCopy(FOnStoreOCSPResponse); }

  public static void fpc_init_typed_consts_helper()
  {
  } // fpc_init_typed_consts_helper

} // class TElXAdESProcessor
