/*
 * Wraps a callback that takes a sender and a TElXMLSigner so it can be stored and fired as a
 * procedure variable. invoke packs both arguments, in declared order, into the array that
 * invokeObjectFunc dispatches. Callback lets an interface implementation serve as the target.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Fired by a SOAP signature handler around signing, with the signer it uses.
 */
public final class TSBXMLSOAPSignEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElXMLSigner Signer)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Signer;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbXMLSOAPSignEventCallback(TObject Sender, TElXMLSigner Signer);
	}

	public TSBXMLSOAPSignEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXMLSOAPSignEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXMLSOAPSignEvent()
	{
		super();
	}

	public TSBXMLSOAPSignEvent(Callback intf)
	{
		Class[] paramTypes = new Class[2];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElXMLSigner.class;
		// Binds intf's method by name with the two parameter types, then copies that binding into
		// this instance's method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXMLSOAPSignEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
