package ObnoRix.PKI;

import java.util.Date;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TElX509CertificateValidatorResult;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.Base.TSBCertificateValidity;

/**
 * Checks a CMS signature as a CAdES signature (ETSI TS 101 733): the signature value, the signing
 * certificate attribute, the signature timestamps, and the chain of the signer's certificate at
 * the signing time up to one of TrustedCertificates, with the revocation information of the
 * signature and CustomRevocationInfo when PerformRevocationCheck is set.
 */
public class TElCAdESSignatureProcessor extends TSBBaseObject
{
	protected TElCMSSignature FSignature;
	protected boolean FPerformRevocationCheck = true;
	protected TElCAdESRevocationInfo FCustomRevocationInfo = new TElCAdESRevocationInfo();
	protected TElMemoryCertStorage FTrustedCertificates = new TElMemoryCertStorage();
	protected TSBCAdESCertValidatorFinishedEvent FOnCertValidatorFinished = new TSBCAdESCertValidatorFinishedEvent();

	public TElCAdESSignatureProcessor()
	{
		super();
	}

	public TElCAdESSignatureProcessor(TElCMSSignature Signature)
	{
		this();
		FSignature = Signature;
	}

	public void Destroy()
	{
		FCustomRevocationInfo.Free();
		FTrustedCertificates.Free();
		super.Destroy();
	}

	/**
	 * Checks the signature; the certificate validator's result for the signer's certificate goes to
	 * OnCertValidatorFinished.
	 */
	public final TSBCAdESSignatureValidity validate()
	{
		TSBCMSSignatureValidity Basic = FSignature.validate();
		if (Basic == TSBCMSSignatureValidity.csvSignerNotFound)
			return TSBCAdESSignatureValidity.asvSignerNotFound;
		if (Basic == TSBCMSSignatureValidity.csvInvalid)
			return TSBCAdESSignatureValidity.asvSignatureCorrupted;
		if (Basic != TSBCMSSignatureValidity.csvValid)
			return TSBCAdESSignatureValidity.asvFailure;
		TElX509Certificate Cert = FSignature.findSigningCertificate();
		TElCMSSigningCertificate SigningCert = FSignature.getSigningCertificate();
		if (SigningCert.getIncluded() && SigningCert.getCertIDCount() > 0)
		{
			TElCMSHash Hash = SigningCert.getCertID(0).getHash();
			byte[] Actual = TElHashFunction.hash(TElHashFunction.class, Hash.getHashAlgorithm(), Cert.getCertificateBinary(), 0, Cert.getCertificateSize());
			if (!SBUtils.compareContent(Actual, Hash.getHashValue()))
				return TSBCAdESSignatureValidity.asvSignatureCorrupted;
		}
		Date Moment = FSignature.getSigningTime().equals(SBUtils.dateTimeFromOADate(0)) ? SBUtils.dateTimeUtcNow() : FSignature.getSigningTime();
		for (int i = 0; i < FSignature.getTimestampCount(); i++)
		{
			TElCMSTimestamp TS = FSignature.getTimestamp(i);
			if (!TS.validate() || TS.getSignatureCount() == 0 || TS.getSignature(0).validate() != TSBCMSSignatureValidity.csvValid)
				return TSBCAdESSignatureValidity.asvSignatureCorrupted;
			Moment = TS.getInfo().getTime();
		}
		return validateChain(Cert, Moment) ? TSBCAdESSignatureValidity.asvValid : TSBCAdESSignatureValidity.asvChainValidationFailed;
	}

	/** Validates the chain of Cert at Moment with the certificates and revocation information at hand. */
	protected final boolean validateChain(TElX509Certificate Cert, Date Moment)
	{
		TElX509CertificateValidator Validator = new TElX509CertificateValidator((android.content.Context)null);
		TElMemoryCertStorage Known = new TElMemoryCertStorage();
		TElMemoryCRLStorage ValueCRLs = new TElMemoryCRLStorage();
		TElX509CertificateValidatorResult Res = new TElX509CertificateValidatorResult();
		try
		{
			TElSignedCMSMessage Msg = FSignature.getMessage();
			if (Msg != null)
				Msg.extractAllCertificates(Known);
			TElSignedCMSMessage.addMissing(FCustomRevocationInfo.getCertificates(), Known);
			Validator.setCheckCRL(FPerformRevocationCheck);
			Validator.setCheckOCSP(FPerformRevocationCheck);
			Validator.setMandatoryRevocationCheck(FPerformRevocationCheck);
			Validator.setOfflineMode(true);
			Validator.addKnownCertificates(Known);
			Validator.addTrustedCertificates(FTrustedCertificates);
			if (Msg != null)
				Validator.addKnownCRLs(Msg.getCRLs());
			Validator.addKnownCRLs(FCustomRevocationInfo.getCRLs());
			TElCMSRevocationValues Values = FSignature.getRevocationValues();
			for (int i = 0; i < Values.getCRLCount(); i++)
				ValueCRLs.add(Values.getCRL(i));
			Validator.addKnownCRLs(ValueCRLs);
			for (int i = 0; i < Values.getOCSPResponseCount(); i++)
				Validator.addKnownOCSPResponses(Values.getOCSPResponse(i));
			for (int i = 0; i < FCustomRevocationInfo.getOCSPResponseCount(); i++)
				Validator.addKnownOCSPResponses(FCustomRevocationInfo.getOCSPResponse(i));
			Validator.validate(Cert, Known, true, Moment, Res);
			if (FOnCertValidatorFinished.method.code != null)
				FOnCertValidatorFinished.invoke(this, Validator, Cert, Res.Validity, Res.Reason);
			return Res.Validity == TSBCertificateValidity.cvOk;
		}
		finally
		{
			Validator.Free();
			Known.Free();
			ValueCRLs.Free();
		}
	}

	public TElCMSSignature getSignature()
	{
		return FSignature;
	}

	public void setSignature(TElCMSSignature Value)
	{
		FSignature = Value;
	}

	/** Whether the revocation of the certificates of the chain is checked. */
	public boolean getPerformRevocationCheck()
	{
		return FPerformRevocationCheck;
	}

	public void setPerformRevocationCheck(boolean Value)
	{
		FPerformRevocationCheck = Value;
	}

	/** Certificates, CRLs and OCSP responses to validate the chain with besides those of the signature. */
	public TElCAdESRevocationInfo getCustomRevocationInfo()
	{
		return FCustomRevocationInfo;
	}

	/** The certificates the chain may end in (trust anchors). */
	public TElMemoryCertStorage getTrustedCertificates()
	{
		return FTrustedCertificates;
	}

	public TSBCAdESCertValidatorFinishedEvent getOnCertValidatorFinished()
	{
		return FOnCertValidatorFinished;
	}

	public void setOnCertValidatorFinished(TSBCAdESCertValidatorFinishedEvent Value)
	{
		Value.fpcDeepCopy(FOnCertValidatorFinished);
	}
}
