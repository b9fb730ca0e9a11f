package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The outcome of validating a certificate against a storage (TElCustomCertStorage.validate): its
 * validity and the reason bits (as TElX509CertificateValidatorLogger.getValidityReasonString names
 * them).
 */
public final class TElCertificateValidityInfo extends FpcBaseRecordType
{
	public TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
	public int Reason;

	public void fpcDeepCopy(FpcBaseRecordType Dest)
	{
		((TElCertificateValidityInfo) Dest).Validity = Validity;
		((TElCertificateValidityInfo) Dest).Reason = Reason;
	}
}
