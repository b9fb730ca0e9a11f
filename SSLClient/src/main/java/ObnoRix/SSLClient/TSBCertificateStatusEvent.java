/*
 * Wraps a handler for the certificate status data the server sent, so it can be called through one
 * fixed signature. invoke packs the sender, the status type and the list of responses into an
 * argument array in parameter order and hands it to the base's invokeObjectFunc; the handler's
 * result, if any, is dropped.
 */
package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Hands on the OCSP responses (DER, one a list item) the server sent in its CertificateStatus message.
 */
public final class TSBCertificateStatusEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TSBCertificateStatusType StatusType, ArrayList Data)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = StatusType;
		args[2] = Data;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBCertificateStatusEventCallback(TObject Sender, TSBCertificateStatusType StatusType, ArrayList Data);
	}

	public TSBCertificateStatusEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCertificateStatusEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateStatusEvent()
	{
		super();
	}

	/**
	 * The method name and parameter types handed to the base here must stay in step with the
	 * Callback declaration above.
	 */
	public TSBCertificateStatusEvent(Callback intf)
	{
		super(intf, "tSBCertificateStatusEventCallback", new Class[] { TObject.class, TSBCertificateStatusType.class, ArrayList.class });
	}
}
