package ObnoRix.SSLClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the client certificate and private key of the given type, written into the buffers of
 * Params (their sizes set to the bytes used).
 */
public final class TSBCertificateNeededEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElCertificateNeededEventParams Params, TClientCertificateType CertificateType)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Params;
		args[2] = CertificateType;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBCertificateNeededEventCallback(TObject Sender, TElCertificateNeededEventParams Params, TClientCertificateType CertificateType);
	}

	public TSBCertificateNeededEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCertificateNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateNeededEvent()
	{
		super();
	}

	public TSBCertificateNeededEvent(Callback intf)
	{
		super(intf, "tSBCertificateNeededEventCallback", new Class[] { TObject.class, TElCertificateNeededEventParams.class, TClientCertificateType.class });
	}
}
