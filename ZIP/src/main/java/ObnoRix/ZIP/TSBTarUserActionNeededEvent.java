/*
 * Holds a bound method as a typed event taking five arguments; invoke copies them into a
 * five-element array in parameter order and passes it to invokeObjectFunc of FpcBaseProcVarType.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarUserActionNeededEvent extends FpcBaseProcVarType {
	public TSBTarUserActionNeededEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarUserActionNeededEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarUserActionNeededEvent() {
	}

	public final void invoke(TObject Sender, int ForEvent, String Description, TObject Param, TSBInteger UserAction) {
		Object[] args;

		args = new Object[5];
		args[0] = Sender;
		// The int ForEvent is autoboxed to an Integer here, while the Callback binding describes
		// it with Integer.TYPE, the class of primitive int, not Integer.class.
		args[1] = ForEvent;
		args[2] = Description;
		args[3] = Param;
		// UserAction travels as the same object reference, so a handler's change to it reaches the
		// caller.
		args[4] = UserAction;
		this.invokeObjectFunc(args);
	}

	public TSBTarUserActionNeededEvent(final Callback callback) {
		// bind the callback through a temporary proc var and copy its method into this one
		new FpcBaseProcVarType(callback, "tsbTarUserActionNeededEventCallback",
				new Class[] { TObject.class, Integer.TYPE, String.class, TObject.class, TSBInteger.class }).method
				.fpcDeepCopy(this.method);
	}

	public interface Callback {
		public void tsbTarUserActionNeededEventCallback(TObject Sender, int ForEvent, String Description, TObject Param,
				TSBInteger UserAction);
	}
}
