/*
 * Carries a certificate check to the owner's handler: invoke packs the sender, the certificate and
 * the Validate object into a three-element array for invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Lets the owner validate a certificate of the peer: Validate is set to false to refuse it.
 */
public final class TSBCertificateValidateEvent extends FpcBaseProcVarType
{
	/**
	 * The answer comes back through the Validate object that the handler changes, since invoke
	 * itself returns nothing.
	 */
	public final void invoke(TObject Sender, TElX509Certificate X509Certificate, TSBBoolean Validate)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = X509Certificate;
		args[2] = Validate;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBCertificateValidateEventCallback(TObject Sender, TElX509Certificate X509Certificate, TSBBoolean Validate);
	}

	public TSBCertificateValidateEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCertificateValidateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateValidateEvent()
	{
		super();
	}

	/**
	 * Binds by method name and these three classes, which must match the Callback signature
	 * exactly.
	 */
	public TSBCertificateValidateEvent(Callback intf)
	{
		super(intf, "tSBCertificateValidateEventCallback", new Class[] { TObject.class, TElX509Certificate.class, TSBBoolean.class });
	}
}
