/*
 * Holds a bound method as a typed event with four arguments; invoke stores them in an array, in
 * the Callback's parameter order, for invokeObjectFunc of FpcBaseProcVarType.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBZipPasswordNeededEvent extends FpcBaseProcVarType {
	public TSBZipPasswordNeededEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipPasswordNeededEvent(TMethod meth) {
		super(meth);
	}

	public TSBZipPasswordNeededEvent() {
	}

	public final void invoke(TObject Sender, TObject Param, TSBString Password, TSBBoolean Cancel) {
		Object[] args;

		args = new Object[4];
		args[0] = Sender;
		args[1] = Param;
		// Password and Cancel are passed as the caller's own objects, so changes the handler makes
		// to them are visible to the caller after invoke returns.
		args[2] = Password;
		args[3] = Cancel;
		this.invokeObjectFunc(args);
	}

	public TSBZipPasswordNeededEvent(final Callback callback) {
		// bind the callback through a temporary proc var and copy its method into this one
		new FpcBaseProcVarType(callback, "tsbZipPasswordNeededEventCallback",
				new Class[] { TObject.class, TObject.class, TSBString.class, TSBBoolean.class }).method
				.fpcDeepCopy(this.method);
	}

	public interface Callback {
		public void tsbZipPasswordNeededEventCallback(TObject Sender, TObject Param, TSBString Password,
				TSBBoolean Cancel);
	}
}
