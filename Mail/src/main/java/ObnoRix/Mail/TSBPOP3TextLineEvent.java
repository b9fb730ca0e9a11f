/*
 * Wraps a handler that takes a sender and one text line as a bound method; invoke passes both
 * through invokeObjectFunc.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPOP3TextLineEvent extends FpcBaseProcVarType {

	public static interface Callback {
		public void tsbpop3TextLineEventCallback(TObject sender, String info);
	}

	public TSBPOP3TextLineEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }

	public TSBPOP3TextLineEvent(TMethod meth) { super(meth); }

	public TSBPOP3TextLineEvent(Callback callback) {
		// The lookup uses this name and parameter list, so both must match Callback exactly.
		super(callback, "tsbpop3TextLineEventCallback", new Class[]{TObject.class, String.class});
	}

	public TSBPOP3TextLineEvent() { }

	public final void invoke(TObject Sender, String Info) {
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Info;
		this.invokeObjectFunc(args);
	}
}
