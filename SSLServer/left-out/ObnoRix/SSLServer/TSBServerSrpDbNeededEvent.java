/*
 * Holds a bound handler that takes a sender, a user name and four byte arrays and returns a
 * boolean. It can be built from a target plus method name, a TMethod, nothing, or a Callback, and
 * invoke passes its arguments on.
 */
package ObnoRix.SSLServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBServerSrpDbNeededEvent extends FpcBaseProcVarType {
	public TSBServerSrpDbNeededEvent(Object selfDObject, String methodName, Class[] params) {
		super(selfDObject, methodName, params);
	}

	public TSBServerSrpDbNeededEvent(TMethod method) {
		super(method);
	}

	public TSBServerSrpDbNeededEvent() {
		super();
	}

	public final boolean invoke(TObject Sender, String UserName, byte[] N, byte[] G, byte[] S, byte[] V) {
		boolean result = false;
		// The boxed result is unboxed here, so a handler that returns null makes this throw
		// NullPointerException.
		result = (Boolean)invokeObjectFunc(new Object[] { Sender, UserName, N, G, S, V });
		return result;
	}

	public interface Callback {
		public boolean tsbServerSrpDbNeededEventCallback(TObject Sender, String UserName, byte[] N, byte[] G, byte[] S, byte[] V);
	}

	public TSBServerSrpDbNeededEvent(Callback callback) {
		super(callback, "tsbServerSrpDbNeededEventCallback", new Class[] { TObject.class, String.class, byte[].class, byte[].class, byte[].class, byte[].class });
	}

}
