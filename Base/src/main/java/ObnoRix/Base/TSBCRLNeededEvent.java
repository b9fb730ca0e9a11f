/*
 * Lets the validator call one handler with itself and two certificates and take a CRL storage
 * back. The handler is bound by Callback interface, by object and method name, or from a TMethod.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Asks for CRLs for a certificate when the validator found none; returns a CRL storage or null.
 */
public final class TSBCRLNeededEvent extends FpcBaseProcVarType
{
	public final TElCustomCRLStorage invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = CACertificate;
		// A null from the handler passes the cast as null; a result of any other type throws
		// ClassCastException.
		return (TElCustomCRLStorage)invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public TElCustomCRLStorage tsbCRLNeededEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate);
	}

	public TSBCRLNeededEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCRLNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCRLNeededEvent()
	{
		super();
	}

	public TSBCRLNeededEvent(Callback intf)
	{
		// These are in the same order as args in invoke; both certificate types are equal, so only
		// position separates them.
		Class[] paramTypes = new Class[3];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElX509Certificate.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbCRLNeededEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
