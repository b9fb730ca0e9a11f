/*
 * Lets the validator call one handler with six arguments and take a retriever back. The handler is
 * bound by Callback interface, by object and method name, or from a TMethod. The argument order in
 * invoke, in paramTypes and in the Callback signature must match.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Asks which CRL retriever the validator uses for a CRL location; returns the retriever (the one offered, another, or null to skip the location).
 */
public final class TSBBeforeCRLRetrieverUseEvent extends FpcBaseProcVarType
{
	public final TElCustomCRLRetriever invoke(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location, TElCustomCRLRetriever Retriever)
	{
		Object[] args = new Object[6];
		args[0] = Sender;
		args[1] = Certificate;
		args[2] = CACertificate;
		args[3] = NameType;
		args[4] = Location;
		args[5] = Retriever;
		// A null result passes the cast as null; a result of any other type throws
		// ClassCastException.
		return (TElCustomCRLRetriever)invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public TElCustomCRLRetriever tsbBeforeCRLRetrieverUseEventCallback(TElX509CertificateValidator Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location, TElCustomCRLRetriever Retriever);
	}

	public TSBBeforeCRLRetrieverUseEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBBeforeCRLRetrieverUseEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBBeforeCRLRetrieverUseEvent()
	{
		super();
	}

	public TSBBeforeCRLRetrieverUseEvent(Callback intf)
	{
		// Used to look up the callback method by this name and these exact types.
		Class[] paramTypes = new Class[6];
		paramTypes[0] = TElX509CertificateValidator.class;
		paramTypes[1] = TElX509Certificate.class;
		paramTypes[2] = TElX509Certificate.class;
		paramTypes[3] = TSBGeneralName.class;
		paramTypes[4] = String.class;
		paramTypes[5] = TElCustomCRLRetriever.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbBeforeCRLRetrieverUseEventCallback", paramTypes);
		// Copies the delegate's bound method into this object's method, so invoke reaches the
		// callback.
		delegate.method.fpcDeepCopy(this.method);
	}
}
