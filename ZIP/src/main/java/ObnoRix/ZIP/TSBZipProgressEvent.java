/*
 * Holds a bound method as a typed progress event; invoke packs the sender, four long counters and
 * a TSBBoolean into a six-element array for invokeObjectFunc of FpcBaseProcVarType.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBZipProgressEvent extends FpcBaseProcVarType {
	public TSBZipProgressEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipProgressEvent(TMethod meth) {
		super(meth);
	}

	public TSBZipProgressEvent() {
	}

	public final void invoke(TObject Sender, long Processed, long Total, long OverallProcessed, long OverallTotal,
			TSBBoolean Cancel) {
		Object[] args;

		args = new Object[6];
		args[0] = Sender;
		// Each long is autoboxed to Long in the array; the binding below describes them with
		// Long.TYPE since the Callback takes primitive longs.
		args[1] = Processed;
		args[2] = Total;
		args[3] = OverallProcessed;
		args[4] = OverallTotal;
		// Cancel is the caller's reference, so a handler's change to it is seen after invoke.
		args[5] = Cancel;
		this.invokeObjectFunc(args);
	}

	public TSBZipProgressEvent(final Callback callback) {
		// bind the callback through a temporary proc var and copy its method into this one
		new FpcBaseProcVarType(callback, "tsbZipProgressEventCallback",
				new Class[] { TObject.class, Long.TYPE, Long.TYPE, Long.TYPE, Long.TYPE, TSBBoolean.class }).method
				.fpcDeepCopy(this.method);
	}

	public interface Callback {
		public void tsbZipProgressEventCallback(TObject Sender, long Processed, long Total, long OverallProcessed,
				long OverallTotal, TSBBoolean Cancel);
	}
}
