/*
 * Holds a bound method as a typed error event; invoke packs sender, code, message and a TSBBoolean
 * into a four-element array for invokeObjectFunc of FpcBaseProcVarType.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBZipArchiveErrorEvent extends FpcBaseProcVarType {
	public TSBZipArchiveErrorEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipArchiveErrorEvent(TMethod meth) {
		super(meth);
	}

	public TSBZipArchiveErrorEvent() {
	}

	public final void invoke(TObject Sender, int ErrorCode, String ErrorMessage, TSBBoolean TryContinue) {
		Object[] args;

		args = new Object[4];
		args[0] = Sender;
		// ErrorCode is autoboxed to Integer in the array, while the Callback binding lists
		// Integer.TYPE because the interface parameter is a primitive int.
		args[1] = ErrorCode;
		args[2] = ErrorMessage;
		// TryContinue is the caller's own object, so changes the handler makes to it are seen
		// after invoke.
		args[3] = TryContinue;
		this.invokeObjectFunc(args);
	}

	public TSBZipArchiveErrorEvent(final Callback callback) {
		// bind the callback through a temporary proc var and copy its method into this one
		new FpcBaseProcVarType(callback, "tsbZipArchiveErrorEventCallback",
				new Class[] { TObject.class, Integer.TYPE, String.class, TSBBoolean.class }).method
				.fpcDeepCopy(this.method);
	}

	public interface Callback {
		public void tsbZipArchiveErrorEventCallback(TObject Sender, int ErrorCode, String ErrorMessage,
				TSBBoolean TryContinue);
	}
}
