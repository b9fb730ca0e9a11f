/*
 * Wraps a callable that takes only a sender. invoke packs the sender into a one-element argument
 * array for the inherited dispatcher.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** An event with only its sender. */
public class TNotifyEvent extends FpcBaseProcVarType {
	public final void invoke(TObject Sender) {
		invokeObjectFunc(new Object[] { Sender });
	}

	public static interface Callback {
		public void tNotifyEventCallback(TObject Sender);
	}

	public TNotifyEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TNotifyEvent(TMethod meth) {
		super(meth);
	}

	public TNotifyEvent() {
		super();
	}

	/**
	 * Binds to the Callback's method by its name and its one TObject parameter type, which must
	 * stay in step with the interface.
	 */
	public TNotifyEvent(Callback intf) {
		super(intf, "tNotifyEventCallback", new Class[] { TObject.class });
	}
}
