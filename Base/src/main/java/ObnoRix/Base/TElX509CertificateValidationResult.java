/*
 * Records one validation outcome: the validity verdict, its reason bits and when it was made,
 * together with the validator settings it was made under. The constructor copies the settings
 * once, and they have no setters, so the snapshot cannot change afterwards. Only validity, reason
 * and time are written later; in the validator's addCertificateToCache they are set right after
 * construction. isCertificateInCache compares these getters against the live validator to decide
 * whether the cached verdict still applies.
 */
package ObnoRix.Base;

import java.util.Date;

/**
 * A cached validation result of a certificate: the validity, the reason and the moment of the
 * validation, with the validator settings it was made under, so that the cache only answers a
 * later validation made with the same settings.
 */
public class TElX509CertificateValidationResult extends TSBBaseObject
{
	/**
	 * Starts as cvOk, so a result whose validity is never set reads as valid.
	 */
	protected TSBCertificateValidity FValidity = TSBCertificateValidity.cvOk;
	/**
	 * Holds the reason bits, and 0 means none. findSignerCertificate and findCA accept a cached
	 * result only when this is 0 and the validity ordinal is 0.
	 */
	protected int FReason;
	/**
	 * Stays null until set. isCertificateInCache treats an empty time as a cache miss.
	 */
	protected Date FLastValidatedTime;
	protected boolean FCheckCRL;
	protected boolean FCheckOCSP;
	protected boolean FCheckValidityPeriodForTrusted;
	protected boolean FForceCompleteChainValidationForTrusted;
	protected boolean FForceRevocationCheckForRoot;
	protected boolean FIgnoreBadOCSPChains;
	protected boolean FIgnoreCABasicConstraints;
	protected boolean FIgnoreCAKeyUsage;
	protected boolean FIgnoreCANameConstraints;
	protected boolean FIgnoreRevocationKeyUsage;
	protected boolean FIgnoreSSLKeyUsage;
	protected boolean FIgnoreSystemTrust;
	protected boolean FImplicitlyTrustSelfSignedCertificates;
	protected boolean FLookupCRLByNameIfDPNotPresent;
	protected boolean FMandatoryCRLCheck;
	protected boolean FMandatoryOCSPCheck;
	protected boolean FMandatoryRevocationCheck;
	protected boolean FOfflineMode;
	/**
	 * Matches the validator constructor's default and is kept when Validator is null.
	 */
	protected TSBX509RevocationCheckPreference FRevocationCheckPreference = TSBX509RevocationCheckPreference.rcpCheckBoth;
	protected int FRevocationMomentGracePeriod;
	protected boolean FSkipSubjectNameIfAltNameExists;
	protected boolean FUseSystemStorages;
	protected boolean FValidateInvalidCertificates;

	/** Takes the settings of Validator (none when it is null). */
	public TElX509CertificateValidationResult(TElX509CertificateValidator Validator)
	{
		super();
		// With a null validator, every boolean stays false and the grace period stays 0. The
		// result then matches only validators configured the same way.
		if (Validator == null)
			return;
		// Each setting is read once here, so later changes to the validator's settings are caught
		// by the comparison methods rather than reflected in this object.
		FCheckCRL = Validator.getCheckCRL();
		FCheckOCSP = Validator.getCheckOCSP();
		FCheckValidityPeriodForTrusted = Validator.getCheckValidityPeriodForTrusted();
		FForceCompleteChainValidationForTrusted = Validator.getForceCompleteChainValidationForTrusted();
		FForceRevocationCheckForRoot = Validator.getForceRevocationCheckForRoot();
		FIgnoreBadOCSPChains = Validator.getIgnoreBadOCSPChains();
		FIgnoreCABasicConstraints = Validator.getIgnoreCABasicConstraints();
		FIgnoreCAKeyUsage = Validator.getIgnoreCAKeyUsage();
		FIgnoreCANameConstraints = Validator.getIgnoreCANameConstraints();
		FIgnoreRevocationKeyUsage = Validator.getIgnoreRevocationKeyUsage();
		FIgnoreSSLKeyUsage = Validator.getIgnoreSSLKeyUsage();
		FIgnoreSystemTrust = Validator.getIgnoreSystemTrust();
		FImplicitlyTrustSelfSignedCertificates = Validator.getImplicitlyTrustSelfSignedCertificates();
		FLookupCRLByNameIfDPNotPresent = Validator.getLookupCRLByNameIfDPNotPresent();
		FMandatoryCRLCheck = Validator.getMandatoryCRLCheck();
		FMandatoryOCSPCheck = Validator.getMandatoryOCSPCheck();
		FMandatoryRevocationCheck = Validator.getMandatoryRevocationCheck();
		FOfflineMode = Validator.getOfflineMode();
		// Copied by reference. A null from the validator replaces the rcpCheckBoth default.
		FRevocationCheckPreference = Validator.getRevocationCheckPreference();
		FRevocationMomentGracePeriod = Validator.getRevocationMomentGracePeriod();
		FSkipSubjectNameIfAltNameExists = Validator.getSkipSubjectNameIfAltNameExists();
		FUseSystemStorages = Validator.getUseSystemStorages();
		FValidateInvalidCertificates = Validator.getValidateInvalidCertificates();
	}

	public TSBCertificateValidity getValidity()
	{
		return FValidity;
	}

	/**
	 * Only validity, reason and time have setters. Every other field is fixed at construction.
	 */
	public void setValidity(TSBCertificateValidity Value)
	{
		FValidity = Value;
	}

	public int getReason()
	{
		return FReason;
	}

	public void setReason(int Value)
	{
		FReason = Value;
	}

	public Date getLastValidatedTime()
	{
		return FLastValidatedTime;
	}

	/**
	 * Stores the given Date reference without copying it.
	 */
	public void setLastValidatedTime(Date Value)
	{
		FLastValidatedTime = Value;
	}

	/**
	 * This and the other revocation getters (CheckOCSP, the mandatory checks, IgnoreBadOCSPChains,
	 * ForceRevocationCheckForRoot, OfflineMode, RevocationCheckPreference) are compared only in
	 * revocationBasedValidationParametersChanged.
	 */
	public boolean getCheckCRL()
	{
		return FCheckCRL;
	}

	public boolean getCheckOCSP()
	{
		return FCheckOCSP;
	}

	/**
	 * The non-revocation getters such as this one are compared in validationParametersChanged. A
	 * mismatch there skips this result in the cache lookup.
	 */
	public boolean getCheckValidityPeriodForTrusted()
	{
		return FCheckValidityPeriodForTrusted;
	}

	public boolean getForceCompleteChainValidationForTrusted()
	{
		return FForceCompleteChainValidationForTrusted;
	}

	public boolean getForceRevocationCheckForRoot()
	{
		return FForceRevocationCheckForRoot;
	}

	public boolean getIgnoreBadOCSPChains()
	{
		return FIgnoreBadOCSPChains;
	}

	public boolean getIgnoreCABasicConstraints()
	{
		return FIgnoreCABasicConstraints;
	}

	public boolean getIgnoreCAKeyUsage()
	{
		return FIgnoreCAKeyUsage;
	}

	public boolean getIgnoreCANameConstraints()
	{
		return FIgnoreCANameConstraints;
	}

	public boolean getIgnoreRevocationKeyUsage()
	{
		return FIgnoreRevocationKeyUsage;
	}

	public boolean getIgnoreSSLKeyUsage()
	{
		return FIgnoreSSLKeyUsage;
	}

	public boolean getIgnoreSystemTrust()
	{
		return FIgnoreSystemTrust;
	}

	public boolean getImplicitlyTrustSelfSignedCertificates()
	{
		return FImplicitlyTrustSelfSignedCertificates;
	}

	public boolean getLookupCRLByNameIfDPNotPresent()
	{
		return FLookupCRLByNameIfDPNotPresent;
	}

	public boolean getMandatoryCRLCheck()
	{
		return FMandatoryCRLCheck;
	}

	public boolean getMandatoryOCSPCheck()
	{
		return FMandatoryOCSPCheck;
	}

	public boolean getMandatoryRevocationCheck()
	{
		return FMandatoryRevocationCheck;
	}

	public boolean getOfflineMode()
	{
		return FOfflineMode;
	}

	public TSBX509RevocationCheckPreference getRevocationCheckPreference()
	{
		return FRevocationCheckPreference;
	}

	/**
	 * Compared only for exact equality, so a validator whose grace period differs by even one does
	 * not reuse this result.
	 */
	public int getRevocationMomentGracePeriod()
	{
		return FRevocationMomentGracePeriod;
	}

	public boolean getSkipSubjectNameIfAltNameExists()
	{
		return FSkipSubjectNameIfAltNameExists;
	}

	public boolean getUseSystemStorages()
	{
		return FUseSystemStorages;
	}

	/**
	 * A mismatch on this flag alone is enough for the cached result not to be used.
	 */
	public boolean getValidateInvalidCertificates()
	{
		return FValidateInvalidCertificates;
	}
}
