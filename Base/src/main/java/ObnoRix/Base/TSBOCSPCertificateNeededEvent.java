/*
 * Binds a handler by object, method name and parameter classes, by TMethod, or through the
 * Callback interface; invoke passes it the sender and returns the certificate it gives back.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the certificate that signed an OCSP request when the request carries none; returns it or null.
 */
public final class TSBOCSPCertificateNeededEvent extends FpcBaseProcVarType
{
	public final TElX509Certificate invoke(TObject Sender)
	{
		Object[] args = new Object[1];
		args[0] = Sender;
		// The cast lets null through; a handler returning any other type fails here with
		// ClassCastException.
		return (TElX509Certificate)invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public TElX509Certificate tsbOCSPCertificateNeededEventCallback(TObject Sender);
	}

	public TSBOCSPCertificateNeededEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBOCSPCertificateNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBOCSPCertificateNeededEvent()
	{
		super();
	}

	public TSBOCSPCertificateNeededEvent(Callback intf)
	{
		Class[] paramTypes = new Class[1];
		paramTypes[0] = TObject.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbOCSPCertificateNeededEventCallback", paramTypes);
		// Instead of passing the interface to a super constructor, this builds a separate delegate
		// bound to the callback method and deep-copies its method record into this event's own
		// method.
		delegate.method.fpcDeepCopy(this.method);
	}
}
