/*
 * Holds a bound method as a typed event with one TObject sender argument, which invoke forwards to
 * invokeObjectFunc of FpcBaseProcVarType inside a one-element array.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarUnCompressionTarFromGZipFinishedEvent extends FpcBaseProcVarType {
	public TSBTarUnCompressionTarFromGZipFinishedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarUnCompressionTarFromGZipFinishedEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarUnCompressionTarFromGZipFinishedEvent() {
	}

	public final void invoke(TObject Sender) {

		this.invokeObjectFunc(new Object[] { Sender });
	}

	public TSBTarUnCompressionTarFromGZipFinishedEvent(final Callback callback) {
		// bind the callback through a temporary proc var and copy its method into this one
		new FpcBaseProcVarType(callback, "tsbTarUnCompressionTarFromGZipFinishedEventCallback",
				new Class[] { TObject.class }).method.fpcDeepCopy(this.method);
	}

	public interface Callback {
		public void tsbTarUnCompressionTarFromGZipFinishedEventCallback(TObject Sender);
	}
}
