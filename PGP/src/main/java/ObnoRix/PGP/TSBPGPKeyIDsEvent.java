/*
 * Event type that hands a handler a list of key IDs.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Reports the IDs (8 bytes each) of the keys that data was encrypted for or signed with. */
public class TSBPGPKeyIDsEvent extends FpcBaseProcVarType {
	/**
	 * KeyIDs holds one array per key, each 8 bytes long.
	 */
	public final void invoke(TObject Sender, byte[][] KeyIDs) {
		invokeObjectFunc(new Object[] { Sender, KeyIDs });
	}

	public static interface Callback {
		public void tsbpgpKeyIDsEventCallback(TObject Sender, byte[][] KeyIDs);
	}

	public TSBPGPKeyIDsEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBPGPKeyIDsEvent(TMethod meth) {
		super(meth);
	}

	public TSBPGPKeyIDsEvent() {
		super();
	}

	/**
	 * Binds the Callback method by name; the parameter types listed must match the Callback
	 * signature in order.
	 */
	public TSBPGPKeyIDsEvent(Callback intf) {
		super(intf, "tsbpgpKeyIDsEventCallback", new Class[] { TObject.class, byte[][].class });
	}
}
