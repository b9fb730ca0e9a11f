/*
 * Holds a bound method as a typed event taking one TObject sender; invoke wraps Sender in a
 * one-element array for invokeObjectFunc of FpcBaseProcVarType.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarUnCompressionTarFromBZip2FinishedEvent extends FpcBaseProcVarType {
	public TSBTarUnCompressionTarFromBZip2FinishedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarUnCompressionTarFromBZip2FinishedEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarUnCompressionTarFromBZip2FinishedEvent() {
	}

	public final void invoke(TObject Sender) {

		this.invokeObjectFunc(new Object[] { Sender });
	}

	public TSBTarUnCompressionTarFromBZip2FinishedEvent(final Callback callback) {
		// bind the callback through a temporary proc var and copy its method into this one
		new FpcBaseProcVarType(callback, "tsbTarUnCompressionTarFromBZip2FinishedEventCallback",
				new Class[] { TObject.class }).method.fpcDeepCopy(this.method);
	}

	public interface Callback {
		public void tsbTarUnCompressionTarFromBZip2FinishedEventCallback(TObject Sender);
	}
}
