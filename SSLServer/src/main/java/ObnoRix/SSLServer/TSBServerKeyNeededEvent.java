/*
 * Holds a bound handler that maps a sender and an identity string to a key held in a byte array.
 * invoke forwards both arguments and returns the handler's array.
 */
package ObnoRix.SSLServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBServerKeyNeededEvent extends FpcBaseProcVarType {
	public TSBServerKeyNeededEvent(Object selfDObject, String methodName, Class[] params) {
		super(selfDObject, methodName, params);
	}

	public TSBServerKeyNeededEvent(TMethod method) {
		super(method);
	}

	public TSBServerKeyNeededEvent() {
		super();
	}

	public final byte[] invoke(TObject Sender, String Identity) {
		// The empty array is overwritten by the handler's result, so a handler returning null
		// makes invoke return null rather than an empty array.
		byte[] result = new byte[0];
		result = (byte[])invokeObjectFunc(new Object[] { Sender, Identity });
		return result;
	}

	public interface Callback {
		public byte[] tsbServerKeyNeededEventCallback(TObject Sender, String Identity);
	}

	public TSBServerKeyNeededEvent(Callback callback) {
		super(callback, "tsbServerKeyNeededEventCallback", new Class[] { TObject.class, String.class });
	}

}
