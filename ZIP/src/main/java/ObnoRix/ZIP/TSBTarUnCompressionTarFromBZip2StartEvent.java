/*
 * Holds a bound method as a typed event taking a sender and a TSBBoolean; invoke packs both, in
 * the Callback's parameter order, into an array for invokeObjectFunc of FpcBaseProcVarType.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarUnCompressionTarFromBZip2StartEvent extends FpcBaseProcVarType {
	public TSBTarUnCompressionTarFromBZip2StartEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarUnCompressionTarFromBZip2StartEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarUnCompressionTarFromBZip2StartEvent() {
	}

	public final void invoke(TObject Sender, TSBBoolean Compress) {
		Object[] args;

		args = new Object[2];
		args[0] = Sender;
		// Compress is passed as the same object reference, so any change the handler makes to it
		// is visible to the caller once invoke returns.
		args[1] = Compress;
		this.invokeObjectFunc(args);
	}

	public TSBTarUnCompressionTarFromBZip2StartEvent(final Callback callback) {
		// bind the callback through a temporary proc var and copy its method into this one
		new FpcBaseProcVarType(callback, "tsbTarUnCompressionTarFromBZip2StartEventCallback",
				new Class[] { TObject.class, TSBBoolean.class }).method.fpcDeepCopy(this.method);
	}

	public interface Callback {
		public void tsbTarUnCompressionTarFromBZip2StartEventCallback(TObject Sender, TSBBoolean Compress);
	}
}
