/*
 * Holds a bound handler that receives a sender, a session ID and one session info object, and
 * returns nothing. invoke forwards the three arguments, and the Callback constructor binds by the
 * interface method's name and parameter classes.
 */
package ObnoRix.SSLServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSessionReleasedEvent extends FpcBaseProcVarType {
	public TSBSessionReleasedEvent(Object selfDObject, String methodName, Class[] params) {
		super(selfDObject, methodName, params);
	}

	public TSBSessionReleasedEvent(TMethod method) {
		super(method);
	}

	public TSBSessionReleasedEvent() {
		super();
	}

	public final void invoke(TObject Sender, byte[] SessionID, TObject SessionInfo) {
		invokeObjectFunc(new Object[] { Sender, SessionID, SessionInfo });
	}

	public interface Callback {
		public void tsbSessionReleasedEventCallback(TObject Sender, byte[] SessionID, TObject SessionInfo);
	}

	public TSBSessionReleasedEvent(Callback callback) {
		super(callback, "tsbSessionReleasedEventCallback", new Class[] { TObject.class, byte[].class, TObject.class });
	}

}
