/*
 * Wraps a handler that takes a sender and a TElIMAPIdleUpdate as a bound method; invoke passes
 * both through invokeObjectFunc.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBIMAPIdleEvent extends FpcBaseProcVarType {

	public static interface Callback {
		public void tsbimapIdleEventCallback(TObject sender, TElIMAPIdleUpdate update);
	}

	public TSBIMAPIdleEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }

	public TSBIMAPIdleEvent(TMethod meth) { super(meth); }

	/**
	 * The method is looked up by this name and these parameter types, so both must match Callback.
	 */
	public TSBIMAPIdleEvent(Callback callback) {
		super(callback, "tsbimapIdleEventCallback", new Class[]{TObject.class, TElIMAPIdleUpdate.class});
	}

	public TSBIMAPIdleEvent() { }

	public final void invoke(TObject Sender, TElIMAPIdleUpdate Update) {
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Update;
		this.invokeObjectFunc(args);
	}
}
