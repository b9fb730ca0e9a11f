/*
 * Holds a bound handler that receives a sender, a session ID, an array of session info objects and
 * a TSBBoolean, and returns nothing. invoke forwards all four in declared order.
 */
package ObnoRix.SSLServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBServerSessionCreatedEvent extends FpcBaseProcVarType {
	public TSBServerSessionCreatedEvent(Object selfDObject, String methodName, Class[] params) {
		super(selfDObject, methodName, params);
	}

	public TSBServerSessionCreatedEvent(TMethod method) {
		super(method);
	}

	public TSBServerSessionCreatedEvent() {
		super();
	}

	public final void invoke(TObject Sender, byte[] SessionID, TObject[] SessionInfo, TSBBoolean FreeOnRelease) {
		// SessionInfo is passed as an array, so a handler can store an object in one of its
		// elements and the caller sees it once invoke returns.
		invokeObjectFunc(new Object[] { Sender, SessionID, SessionInfo, FreeOnRelease });
	}

	public interface Callback {
		public void tsbServerSessionCreatedEventCallback(TObject Sender, byte[] SessionID, TObject[] SessionInfo, TSBBoolean FreeOnRelease);
	}

	public TSBServerSessionCreatedEvent(Callback callback) {
		super(callback, "tsbServerSessionCreatedEventCallback", new Class[] { TObject.class, byte[].class, TObject[].class, TSBBoolean.class });
	}

}
