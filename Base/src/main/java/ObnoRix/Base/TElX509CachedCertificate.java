package ObnoRix.Base;

import java.util.Date;

/**
 * A certificate of the validators' cache with the results of its past validations.
 */
public class TElX509CachedCertificate extends TElX509Certificate
{
	/** The reasons that no later validation can change: bad data (1) and an invalid signature (16). */
	static final int PERMANENT_REASONS = 1 | 16;
	/** The reason "revoked". */
	static final int REASON_REVOKED = 2;

	protected final java.util.ArrayList<TElX509CertificateValidationResult> FResults =
		new java.util.ArrayList<TElX509CertificateValidationResult>();

	public TElX509CachedCertificate()
	{
		super();
	}

	public int getValidationResultCount()
	{
		return FResults.size();
	}

	public TElX509CertificateValidationResult getValidationResults(int Index)
	{
		return FResults.get(Index);
	}

	/** Takes Result over; returns its index. */
	public int addValidationResult(TElX509CertificateValidationResult Result)
	{
		FResults.add(Result);
		return FResults.size() - 1;
	}

	public void removeValidationResult(int Index)
	{
		FResults.remove(Index);
	}

	/** True when a result tells of a fault no later validation can change (bad data, invalid signature). */
	public boolean isPermanentlyInvalid()
	{
		for (TElX509CertificateValidationResult r : FResults)
			if (r.getValidity() == TSBCertificateValidity.cvInvalid && (r.getReason() & PERMANENT_REASONS) != 0)
				return true;
		return false;
	}

	/** True when a validation at or before Moment found the certificate revoked. */
	public boolean isRevoked(Date Moment)
	{
		for (TElX509CertificateValidationResult r : FResults)
			if ((r.getReason() & REASON_REVOKED) != 0 && r.getLastValidatedTime() != null
				&& r.getLastValidatedTime().compareTo(Moment) <= 0)
				return true;
		return false;
	}

	/**
	 * The result of a validation at most CacheValidityTime milliseconds before Moment (not after it);
	 * null if there is none.
	 */
	public TElX509CertificateValidationResult findResultByValidityMoment(Date Moment, int CacheValidityTime)
	{
		for (TElX509CertificateValidationResult r : FResults)
		{
			Date t = r.getLastValidatedTime();
			if (t != null && t.getTime() <= Moment.getTime() && Moment.getTime() < t.getTime() + CacheValidityTime)
				return r;
		}
		return null;
	}
}
