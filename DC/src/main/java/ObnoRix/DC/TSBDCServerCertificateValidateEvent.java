package ObnoRix.DC;

import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks whether the certificate that made a request signature is trusted; OtherCerts holds the
 * certificates the signature carries. The handler sets Valid.
 */
public final class TSBDCServerCertificateValidateEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElX509Certificate SigningCert, TElMemoryCertStorage OtherCerts, TSBBoolean Valid)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = SigningCert;
		args[2] = OtherCerts;
		args[3] = Valid;
		invokeObjectFunc(args);
	}

	public TSBDCServerCertificateValidateEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBDCServerCertificateValidateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDCServerCertificateValidateEvent()
	{
		super();
	}
}
