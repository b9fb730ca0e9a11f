/*
 * Holds a bound method as a typed event with seven arguments; invoke stores them in parameter
 * order in an array and hands it to invokeObjectFunc of FpcBaseProcVarType.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBZipReadEvent extends FpcBaseProcVarType {
	public TSBZipReadEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipReadEvent(TMethod meth) {
		super(meth);
	}

	public TSBZipReadEvent() {
	}

	public final void invoke(TObject Sender, TObject UserData, byte[][] Buffer, int Index, int NeededSize,
			int[] Written, TSBBoolean Last) {
		Object[] args;

		args = new Object[7];
		args[0] = Sender;
		args[1] = UserData;
		// Buffer and Written are arrays passed by reference, so a handler can store into their
		// elements, for example replace Buffer[0] or set Written[0], and the caller reads the
		// result after invoke.
		args[2] = Buffer;
		args[3] = Index;
		args[4] = NeededSize;
		args[5] = Written;
		args[6] = Last;
		this.invokeObjectFunc(args);
	}

	public TSBZipReadEvent(final Callback callback) {
		// bind the callback through a temporary proc var and copy its method into this one
		new FpcBaseProcVarType(callback, "tsbZipReadEventCallback", new Class[] { TObject.class, TObject.class,
				byte[][].class, Integer.TYPE, Integer.TYPE, int[].class, TSBBoolean.class }).method
				.fpcDeepCopy(this.method);
	}

	public interface Callback {
		public void tsbZipReadEventCallback(TObject Sender, TObject UserData, byte[][] Buffer, int Index,
				int NeededSize, int[] Written, TSBBoolean Last);
	}
}
