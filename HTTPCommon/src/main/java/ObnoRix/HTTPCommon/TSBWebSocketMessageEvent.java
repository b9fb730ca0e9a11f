/*
 * Wraps a handler for whole WebSocket messages, by method name or a Callback object, and calls it
 * with the sender and the message; TElWebSocketBase invokes it when a message completes.
 */
package ObnoRix.HTTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Hands on a whole text or binary message received over a WebSocket.
 */
public final class TSBWebSocketMessageEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElWebSocketMessage Msg)
	{
		// Packed in the order of the Callback method's parameters, Sender then Msg.
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Msg;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBWebSocketMessageEventCallback(TObject Sender, TElWebSocketMessage Msg);
	}

	public TSBWebSocketMessageEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBWebSocketMessageEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBWebSocketMessageEvent()
	{
		super();
	}

	public TSBWebSocketMessageEvent(Callback intf)
	{
		// The method name and parameter types here must match Callback's method exactly.
		super(intf, "tSBWebSocketMessageEventCallback", new Class[] { TObject.class, TElWebSocketMessage.class });
	}
}
