package ObnoRix.Base;

import java.util.Date;

/**
 * The validators' shared cache of validated certificates (TElX509CachedCertificate), each with its
 * validation results.
 */
public class TElCacheCertStorage extends TElMemoryCertStorage
{
	public TElCacheCertStorage()
	{
		super(null);
	}

	@Override
	protected TElX509Certificate newCertificate()
	{
		return new TElX509CachedCertificate();
	}

	/** Adds a copy of Certificate with the result of its validation at ValidityMoment; returns its index. */
	public int add(TElX509Certificate Certificate, Date ValidityMoment, TSBCertificateValidity Validity, int Reason,
		TElX509CertificateValidator Validator)
	{
		int index = add(Certificate, false);
		TElX509CertificateValidationResult res = new TElX509CertificateValidationResult(Validator);
		res.setLastValidatedTime(ValidityMoment);
		res.setValidity(Validity);
		res.setReason(Reason);
		((TElX509CachedCertificate) getCertificate(index)).addValidationResult(res);
		return index;
	}
}
