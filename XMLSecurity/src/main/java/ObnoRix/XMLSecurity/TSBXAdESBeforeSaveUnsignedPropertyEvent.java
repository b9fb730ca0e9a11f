/*
 * Wraps a bound handler and calls it with the sender and the unsigned property element about to be
 * saved, so the handler can act on that element first.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Fired before an unsigned property is written into the signature.
 */
public final class TSBXAdESBeforeSaveUnsignedPropertyEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElXMLAdESElement Element)
	{
		// The two slots, sender then element, match the two types bound in the Callback
		// constructor.
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Element;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbXAdESBeforeSaveUnsignedPropertyEventCallback(TObject Sender, TElXMLAdESElement Element);
	}

	public TSBXAdESBeforeSaveUnsignedPropertyEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXAdESBeforeSaveUnsignedPropertyEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXAdESBeforeSaveUnsignedPropertyEvent()
	{
		super();
	}

	public TSBXAdESBeforeSaveUnsignedPropertyEvent(Callback intf)
	{
		Class[] paramTypes = new Class[2];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElXMLAdESElement.class;
		// The method is looked up by this exact name, and its binding is deep-copied into this
		// event.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXAdESBeforeSaveUnsignedPropertyEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
