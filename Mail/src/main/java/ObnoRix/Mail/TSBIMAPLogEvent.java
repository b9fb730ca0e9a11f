/*
 * Wraps a handler that takes a sender, a log direction and a text line as a bound method; invoke
 * passes all three through invokeObjectFunc.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBIMAPLogEvent extends FpcBaseProcVarType {

	public static interface Callback {
		public void tsbimapLogEventCallback(TObject sender, TSBIMAPLogDirection direction, String info);
	}

	public TSBIMAPLogEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }

	public TSBIMAPLogEvent(TMethod meth) { super(meth); }

	public TSBIMAPLogEvent(Callback callback) {
		super(callback, "tsbimapLogEventCallback", new Class[]{TObject.class, TSBIMAPLogDirection.class, String.class});
	}

	public TSBIMAPLogEvent() { }

	/**
	 * Arguments are packed in parameter order, and any result from the handler is discarded.
	 */
	public final void invoke(TObject Sender, TSBIMAPLogDirection Direction, String Info) {
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Direction;
		args[2] = Info;
		this.invokeObjectFunc(args);
	}
}
