/*
 * Lets the validator call one handler with four arguments and take a certificate retriever back.
 * The handler is bound by Callback interface, by object and method name, or from a TMethod.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Asks which retriever the validator uses to download a CA certificate from a location; returns it, or null to skip the location.
 */
public final class TSBBeforeCertificateRetrieverUseEvent extends FpcBaseProcVarType
{
	public final TElCustomCertificateRetriever invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TSBGeneralName NameType, String Location)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = NameType;
		args[3] = Location;
		// A null from the handler passes the cast unchanged; any other result that is not a
		// retriever throws ClassCastException.
		return (TElCustomCertificateRetriever)invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public TElCustomCertificateRetriever tsbBeforeCertificateRetrieverUseEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TSBGeneralName NameType, String Location);
	}

	/**
	 * paramtypes must list the parameter types of methodName on impl, in order.
	 */
	public TSBBeforeCertificateRetrieverUseEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBBeforeCertificateRetrieverUseEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBBeforeCertificateRetrieverUseEvent()
	{
		super();
	}

	public TSBBeforeCertificateRetrieverUseEvent(Callback intf)
	{
		// These are in the same order as args in invoke; the callback is looked up by this name
		// and these types.
		Class[] paramTypes = new Class[4];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TSBGeneralName.class;
		paramTypes[3] = String.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbBeforeCertificateRetrieverUseEventCallback", paramTypes);
		// Copies the delegate's bound method into this object's method.
		delegate.method.fpcDeepCopy(this.method);
	}
}
