/*
 * Event type through which a handler supplies a temporary stream.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Asks for a stream to keep data in for a while; the handler fills Params. */
public class TSBPGPTemporaryStreamEvent extends FpcBaseProcVarType {
	/**
	 * The handler answers by filling Params, which the caller reads after the call.
	 */
	public final void invoke(TObject Sender, TElPGPCreateStreamEventParams Params) {
		invokeObjectFunc(new Object[] { Sender, Params });
	}

	public static interface Callback {
		public void tsbpgpTemporaryStreamEventCallback(TObject Sender, TElPGPCreateStreamEventParams Params);
	}

	public TSBPGPTemporaryStreamEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBPGPTemporaryStreamEvent(TMethod meth) {
		super(meth);
	}

	public TSBPGPTemporaryStreamEvent() {
		super();
	}

	/**
	 * Binds the Callback method by name, with the parameter types in the same order as invoke.
	 */
	public TSBPGPTemporaryStreamEvent(Callback intf) {
		super(intf, "tsbpgpTemporaryStreamEventCallback", new Class[] { TObject.class, TElPGPCreateStreamEventParams.class });
	}
}
