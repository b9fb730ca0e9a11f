package ObnoRix.PKI;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBCertificateValidity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Fired when the certificate validator of a CAdES signature check has validated Cert: its validity
 * and the reason flags of the result.
 */
public final class TSBCAdESCertValidatorFinishedEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElX509CertificateValidator CertValidator, TElX509Certificate Cert, TSBCertificateValidity Validity, int Reason)
	{
		invokeObjectFunc(new Object[] { Sender, CertValidator, Cert, Validity, Reason });
	}

	public TSBCAdESCertValidatorFinishedEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCAdESCertValidatorFinishedEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCAdESCertValidatorFinishedEvent()
	{
		super();
	}
}
