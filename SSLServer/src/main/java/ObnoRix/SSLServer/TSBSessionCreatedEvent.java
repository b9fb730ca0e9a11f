/*
 * Holds a bound handler that receives a sender, a server object, a session ID, an array of session
 * info objects and a TSBBoolean, and returns nothing. invoke forwards the five arguments in that
 * order.
 */
package ObnoRix.SSLServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSessionCreatedEvent extends FpcBaseProcVarType {
	public TSBSessionCreatedEvent(Object selfDObject, String methodName, Class[] params) {
		super(selfDObject, methodName, params);
	}

	public TSBSessionCreatedEvent(TMethod method) {
		super(method);
	}

	public TSBSessionCreatedEvent() {
		super();
	}

	public final void invoke(TObject Sender, TObject Server, byte[] SessionID, TObject[] SessionInfo, TSBBoolean FreeOnRelease) {
		// Because SessionInfo is an array, a value the handler stores in an element stays visible
		// to the caller after the call.
		invokeObjectFunc(new Object[] { Sender, Server, SessionID, SessionInfo, FreeOnRelease });
	}

	public interface Callback {
		public void tsbSessionCreatedEventCallback(TObject Sender, TObject Server, byte[] SessionID, TObject[] SessionInfo, TSBBoolean FreeOnRelease);
	}

	public TSBSessionCreatedEvent(Callback callback) {
		super(callback, "tsbSessionCreatedEventCallback", new Class[] { TObject.class, TObject.class, byte[].class, TObject[].class, TSBBoolean.class });
	}

}
