/*
 * Binds a handler by object, method name and parameter classes, by TMethod or through Callback;
 * invoke forwards the sender and the Valid holder.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Lets the handler of an OCSP responder overrule the check of a signed request (Valid).
 */
public final class TSBOCSPSignatureValidateEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TSBBoolean Valid)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Valid;
		// Valid is a holder object, so a verdict the handler sets is visible to the caller after
		// this returns.
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbOCSPSignatureValidateEventCallback(TObject Sender, TSBBoolean Valid);
	}

	public TSBOCSPSignatureValidateEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBOCSPSignatureValidateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBOCSPSignatureValidateEvent()
	{
		super();
	}

	public TSBOCSPSignatureValidateEvent(Callback intf)
	{
		Class[] paramTypes = new Class[2];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TSBBoolean.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbOCSPSignatureValidateEventCallback", paramTypes);
		// The delegate bound to the callback method has its method record deep-copied into this
		// event's own method.
		delegate.method.fpcDeepCopy(this.method);
	}
}
