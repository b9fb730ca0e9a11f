/*
 * Holds a bound handler that is given a sender, a buffer and a client ID as byte arrays and
 * returns nothing. invoke packs these three into an argument array in the order the Callback
 * method declares them.
 */
package ObnoRix.SSLServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBDTLSSendEvent extends FpcBaseProcVarType {
	public TSBDTLSSendEvent(Object selfDObject, String methodName, Class[] params) {
		super(selfDObject, methodName, params);
	}

	public TSBDTLSSendEvent(TMethod method) {
		super(method);
	}

	public TSBDTLSSendEvent() {
		super();
	}

	public final void invoke(TObject Sender, byte[] Buffer, byte[] ClientID) {
		invokeObjectFunc(new Object[] { Sender, Buffer, ClientID });
	}

	public interface Callback {
		public void tsbdtlsSendEventCallback(TObject Sender, byte[] Buffer, byte[] ClientID);
	}

	public TSBDTLSSendEvent(Callback callback) {
		super(callback, "tsbdtlsSendEventCallback", new Class[] { TObject.class, byte[].class, byte[].class });
	}

}
