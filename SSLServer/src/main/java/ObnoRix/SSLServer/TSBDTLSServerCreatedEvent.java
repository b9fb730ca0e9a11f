/*
 * Holds a bound handler told of a sender, a TElDTLSServer and a client ID, which returns nothing.
 * It is built from a target and method name, a TMethod, nothing, or a Callback, and invoke
 * forwards the three arguments.
 */
package ObnoRix.SSLServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBDTLSServerCreatedEvent extends FpcBaseProcVarType {
	public TSBDTLSServerCreatedEvent(Object selfDObject, String methodName, Class[] params) {
		super(selfDObject, methodName, params);
	}

	public TSBDTLSServerCreatedEvent(TMethod method) {
		super(method);
	}

	public TSBDTLSServerCreatedEvent() {
		super();
	}

	public final void invoke(TObject Sender, TElDTLSServer Server, byte[] ClientID) {
		invokeObjectFunc(new Object[] { Sender, Server, ClientID });
	}

	public interface Callback {
		public void tsbdtlsServerCreatedEventCallback(TObject Sender, TElDTLSServer Server, byte[] ClientID);
	}

	public TSBDTLSServerCreatedEvent(Callback callback) {
		// Renaming the Callback method means changing this string too.
		super(callback, "tsbdtlsServerCreatedEventCallback", new Class[] { TObject.class, TElDTLSServer.class, byte[].class });
	}

}
