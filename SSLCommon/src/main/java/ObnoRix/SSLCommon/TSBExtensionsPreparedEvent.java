/*
 * Notifies the owner's handler that the outgoing extensions are ready, passing only the sender
 * through a one-element array to invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Fired when the TLS extensions to send have been set up, before they are written.
 */
public final class TSBExtensionsPreparedEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender)
	{
		Object[] args = new Object[1];
		args[0] = Sender;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBExtensionsPreparedEventCallback(TObject Sender);
	}

	public TSBExtensionsPreparedEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBExtensionsPreparedEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBExtensionsPreparedEvent()
	{
		super();
	}

	/**
	 * Binds by the method name and a single TObject parameter, which must match the Callback
	 * interface, so renaming the interface method needs this string changed too.
	 */
	public TSBExtensionsPreparedEvent(Callback intf)
	{
		super(intf, "tSBExtensionsPreparedEventCallback", new Class[] { TObject.class });
	}
}
