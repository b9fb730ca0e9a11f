/*
 * Wraps a handler that takes a sender, a POP3 log direction and a text line as a bound method;
 * invoke forwards all three.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPOP3LogEvent extends FpcBaseProcVarType {

	public static interface Callback {
		public void tsbpop3LogEventCallback(TObject sender, TSBPOP3LogDirection direction, String info);
	}

	public TSBPOP3LogEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }

	public TSBPOP3LogEvent(TMethod meth) { super(meth); }

	public TSBPOP3LogEvent(Callback callback) {
		super(callback, "tsbpop3LogEventCallback", new Class[]{TObject.class, TSBPOP3LogDirection.class, String.class});
	}

	public TSBPOP3LogEvent() { }

	/**
	 * Arguments are packed in parameter order, and any result from the handler is discarded.
	 */
	public final void invoke(TObject Sender, TSBPOP3LogDirection Direction, String Info) {
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Direction;
		args[2] = Info;
		this.invokeObjectFunc(args);
	}
}
