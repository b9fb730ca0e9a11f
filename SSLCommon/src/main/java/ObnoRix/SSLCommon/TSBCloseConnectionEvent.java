/*
 * Passes the close of a connection and its reason to the owner's handler: invoke packs both into a
 * two-element array for invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Fired when a secure connection is closed, with the reason.
 */
public final class TSBCloseConnectionEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TSBCloseReason CloseReason)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = CloseReason;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBCloseConnectionEventCallback(TObject Sender, TSBCloseReason CloseReason);
	}

	public TSBCloseConnectionEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCloseConnectionEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCloseConnectionEvent()
	{
		super();
	}

	/**
	 * The Class array must match the parameters of tSBCloseConnectionEventCallback, or the method
	 * named here cannot be bound.
	 */
	public TSBCloseConnectionEvent(Callback intf)
	{
		super(intf, "tSBCloseConnectionEventCallback", new Class[] { TObject.class, TSBCloseReason.class });
	}
}
