/*
 * Calls one handler with six arguments, the downloaded CRL last, and discards its result. The
 * handler is bound by Callback interface, by object and method name, or from a TMethod.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Fired when the validator has downloaded a CRL.
 */
public final class TSBCRLRetrievedEvent extends FpcBaseProcVarType
{
	public final void invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location, TElCertificateRevocationList CRL)
	{
		Object[] args = new Object[6];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = CACertificate;
		args[3] = NameType;
		args[4] = Location;
		// The CRL comes after the location it was fetched from, matching the sixth entry of
		// paramTypes.
		args[5] = CRL;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbCRLRetrievedEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location, TElCertificateRevocationList CRL);
	}

	public TSBCRLRetrievedEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCRLRetrievedEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCRLRetrievedEvent()
	{
		super();
	}

	public TSBCRLRetrievedEvent(Callback intf)
	{
		// Six types in the same order as args; the callback is looked up by this name and this
		// exact list.
		Class[] paramTypes = new Class[6];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElX509Certificate.class;
		paramTypes[3] = TSBGeneralName.class;
		paramTypes[4] = String.class;
		paramTypes[5] = TElCertificateRevocationList.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbCRLRetrievedEventCallback", paramTypes);
		// Copies the delegate's bound method into this object's method, so invoke reaches it.
		delegate.method.fpcDeepCopy(this.method);
	}
}
