/*
 * Wraps a handler that takes a sender, a message index and a long size as a bound method; invoke
 * forwards them through invokeObjectFunc.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPOP3MessageSizeEvent extends FpcBaseProcVarType {

	public static interface Callback {
		public void tsbpop3MessageSizeEventCallback(TObject sender, int index, long size);
	}

	public TSBPOP3MessageSizeEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }

	public TSBPOP3MessageSizeEvent(TMethod meth) { super(meth); }

	public TSBPOP3MessageSizeEvent(Callback callback) {
		// long.class matches the primitive parameter in the lookup; invoke boxes the size into the
		// argument array.
		super(callback, "tsbpop3MessageSizeEventCallback", new Class[]{TObject.class, int.class, long.class});
	}

	public TSBPOP3MessageSizeEvent() { }

	public final void invoke(TObject Sender, int Index, long Size) {
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Index;
		args[2] = Size;
		this.invokeObjectFunc(args);
	}
}
