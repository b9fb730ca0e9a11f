/*
 * Tells the owner's handler that the connection is open, passing only the sender in a one-element
 * array to invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Fired when the handshake is done and application data may be sent.
 */
public final class TSBOpenConnectionEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender)
	{
		Object[] args = new Object[1];
		args[0] = Sender;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBOpenConnectionEventCallback(TObject Sender);
	}

	public TSBOpenConnectionEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBOpenConnectionEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBOpenConnectionEvent()
	{
		super();
	}

	/**
	 * The string and the TObject class must agree with the Callback method, since binding goes by
	 * name and parameter types.
	 */
	public TSBOpenConnectionEvent(Callback intf)
	{
		super(intf, "tSBOpenConnectionEventCallback", new Class[] { TObject.class });
	}
}
