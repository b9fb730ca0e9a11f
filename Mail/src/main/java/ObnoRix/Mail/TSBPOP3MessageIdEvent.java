/*
 * Wraps a handler that takes a sender, a message index and an ID as a bound method; invoke
 * forwards them through invokeObjectFunc.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPOP3MessageIdEvent extends FpcBaseProcVarType {

	public static interface Callback {
		public void tsbpop3MessageIdEventCallback(TObject sender, int index, String id);
	}

	public TSBPOP3MessageIdEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }

	public TSBPOP3MessageIdEvent(TMethod meth) { super(meth); }

	public TSBPOP3MessageIdEvent(Callback callback) {
		// int.class matches the primitive parameter in the lookup; invoke boxes the index into the
		// argument array.
		super(callback, "tsbpop3MessageIdEventCallback", new Class[]{TObject.class, int.class, String.class});
	}

	public TSBPOP3MessageIdEvent() { }

	public final void invoke(TObject Sender, int Index, String ID) {
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Index;
		args[2] = ID;
		this.invokeObjectFunc(args);
	}
}
