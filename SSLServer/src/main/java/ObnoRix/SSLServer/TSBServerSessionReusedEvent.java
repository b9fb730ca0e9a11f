/*
 * Holds a bound handler that receives a sender, a session ID and a single session info object, and
 * returns nothing. It is bound from a target and method name, a TMethod, nothing, or a Callback,
 * and invoke forwards the three arguments.
 */
package ObnoRix.SSLServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBServerSessionReusedEvent extends FpcBaseProcVarType {
	public TSBServerSessionReusedEvent(Object selfDObject, String methodName, Class[] params) {
		super(selfDObject, methodName, params);
	}

	public TSBServerSessionReusedEvent(TMethod method) {
		super(method);
	}

	public TSBServerSessionReusedEvent() {
		super();
	}

	public final void invoke(TObject Sender, byte[] SessionID, TObject SessionInfo) {
		invokeObjectFunc(new Object[] { Sender, SessionID, SessionInfo });
	}

	public interface Callback {
		public void tsbServerSessionReusedEventCallback(TObject Sender, byte[] SessionID, TObject SessionInfo);
	}

	public TSBServerSessionReusedEvent(Callback callback) {
		super(callback, "tsbServerSessionReusedEventCallback", new Class[] { TObject.class, byte[].class, TObject.class });
	}

}
