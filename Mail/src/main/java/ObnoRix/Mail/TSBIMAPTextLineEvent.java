/*
 * Wraps a handler that takes a sender and one text line as a bound method; invoke passes both
 * through invokeObjectFunc.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBIMAPTextLineEvent extends FpcBaseProcVarType {

	public static interface Callback {
		public void tsbimapTextLineEventCallback(TObject sender, String info);
	}

	public TSBIMAPTextLineEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }

	public TSBIMAPTextLineEvent(TMethod meth) { super(meth); }

	/**
	 * The lookup uses this name and parameter list, so both must match Callback exactly.
	 */
	public TSBIMAPTextLineEvent(Callback callback) {
		super(callback, "tsbimapTextLineEventCallback", new Class[]{TObject.class, String.class});
	}

	public TSBIMAPTextLineEvent() { }

	public final void invoke(TObject Sender, String Info) {
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Info;
		this.invokeObjectFunc(args);
	}
}
