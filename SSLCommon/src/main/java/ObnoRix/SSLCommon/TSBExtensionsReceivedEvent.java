/*
 * Notifies the owner's handler that the peer's extensions have been read; invoke passes just the
 * sender, wrapped in a one-element array, to invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Fired when the TLS extensions of the peer have been read.
 */
public final class TSBExtensionsReceivedEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender)
	{
		Object[] args = new Object[1];
		args[0] = Sender;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBExtensionsReceivedEventCallback(TObject Sender);
	}

	public TSBExtensionsReceivedEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBExtensionsReceivedEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBExtensionsReceivedEvent()
	{
		super();
	}

	/**
	 * The method name and the single TObject type here must match
	 * tSBExtensionsReceivedEventCallback for the binding to find it.
	 */
	public TSBExtensionsReceivedEvent(Callback intf)
	{
		super(intf, "tSBExtensionsReceivedEventCallback", new Class[] { TObject.class });
	}
}
