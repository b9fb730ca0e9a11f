/*
 * Event type carrying a TElWebSocketServer. It binds a Callback, a named method or a TMethod, and
 * invoke passes the sender and the server to that handler.
 */
package ObnoRix.HTTPServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPBeforeWebSocketServerUsedEvent extends FpcBaseProcVarType
{
	public TSBHTTPBeforeWebSocketServerUsedEvent() {}

	public TSBHTTPBeforeWebSocketServerUsedEvent(Object inst, String methodName, Class[] argTypes) {super(inst, methodName, argTypes);}

	public TSBHTTPBeforeWebSocketServerUsedEvent(TMethod meth) {super(meth);}

	public interface Callback 
	{
		void tsbhttpBeforeWebSocketServerUsedEventCallback(TObject Sender,TElWebSocketServer WSServer);
	}

	public final void invoke(TObject Sender,TElWebSocketServer WSServer)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = WSServer;
		invokeObjectFunc(args);
	}

	/**
	 * The handler is looked up by this method name and these two parameter types, which must match
	 * the Callback interface.
	 */
	public TSBHTTPBeforeWebSocketServerUsedEvent(Callback callback) 
	{
		super(callback, "tsbhttpBeforeWebSocketServerUsedEventCallback", new Class[]{TObject.class, TElWebSocketServer.class});
	}

}
