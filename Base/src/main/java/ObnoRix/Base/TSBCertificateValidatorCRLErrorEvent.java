/*
 * Calls one handler with five arguments describing a CRL failure and discards its result. The
 * handler is bound by Callback interface, by object and method name, or from a TMethod.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Reports a CRL problem met by the validator (ErrorCode 1001..1005).
 */
public final class TSBCertificateValidatorCRLErrorEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, String Location, TElCustomCRLRetriever Retriever, int ErrorCode)
	{
		Object[] args = new Object[5];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = Location;
		args[3] = Retriever;
		// ErrorCode is boxed to an Integer for the Object array.
		args[4] = ErrorCode;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbCertificateValidatorCRLErrorEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, String Location, TElCustomCRLRetriever Retriever, int ErrorCode);
	}

	public TSBCertificateValidatorCRLErrorEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCertificateValidatorCRLErrorEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateValidatorCRLErrorEvent()
	{
		super();
	}

	public TSBCertificateValidatorCRLErrorEvent(Callback intf)
	{
		Class[] paramTypes = new Class[5];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = String.class;
		paramTypes[3] = TElCustomCRLRetriever.class;
		// Integer.TYPE matches the primitive int parameter of the callback; Integer.class would
		// not match it in the lookup.
		paramTypes[4] = Integer.TYPE;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbCertificateValidatorCRLErrorEventCallback", paramTypes);
		// Copies the delegate's bound method into this object's method.
		delegate.method.fpcDeepCopy(this.method);
	}
}
