package ObnoRix.SSLClient;

import ObnoRix.Base.TElX509Certificate;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the next client certificate of the chain; the handler returns it, or null when there is
 * none left.
 */
public final class TSBCertificateNeededExEvent extends FpcBaseProcVarType
{
	public final TElX509Certificate invoke(TObject Sender)
	{
		Object[] args = new Object[1];
		args[0] = Sender;
		return (TElX509Certificate) invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public TElX509Certificate tSBCertificateNeededExEventCallback(TObject Sender);
	}

	public TSBCertificateNeededExEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCertificateNeededExEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateNeededExEvent()
	{
		super();
	}

	public TSBCertificateNeededExEvent(Callback intf)
	{
		super(intf, "tSBCertificateNeededExEventCallback", new Class[] { TObject.class });
	}
}
