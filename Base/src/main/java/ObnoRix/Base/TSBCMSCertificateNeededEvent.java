/*
 * Calls one handler with a sender, an issuer and a certificate array, and discards its result. The
 * caller reads the answer from the array after invoke returns.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for a certificate needed to check a CMS signature, named by its issuer and serial number or key identifier; the handler sets Certificate[0].
 */
public final class TSBCMSCertificateNeededEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElPKCS7Issuer Issuer, TElX509Certificate[] Certificate)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Issuer;
		// The handler's answer travels back in this array rather than as a return value.
		args[2] = Certificate;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbCMSCertificateNeededEventCallback(TObject Sender, TElPKCS7Issuer Issuer, TElX509Certificate[] Certificate);
	}

	public TSBCMSCertificateNeededEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCMSCertificateNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCMSCertificateNeededEvent()
	{
		super();
	}

	public TSBCMSCertificateNeededEvent(Callback intf)
	{
		Class[] paramTypes = new Class[3];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElPKCS7Issuer.class;
		// TElX509Certificate[].class matches the array parameter of the callback in the method
		// lookup.
		paramTypes[2] = TElX509Certificate[].class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbCMSCertificateNeededEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
