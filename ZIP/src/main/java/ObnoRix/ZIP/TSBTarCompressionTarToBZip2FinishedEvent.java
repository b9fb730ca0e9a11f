/*
 * Adapts a handler that is notified once a Tar-to-BZip2 compression finishes. invoke wraps only
 * the sender in a one-element argument array and passes it to the target a constructor bound.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarCompressionTarToBZip2FinishedEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbTarCompressionTarToBZip2FinishedEventCallback(TObject Sender);
	}

	public TSBTarCompressionTarToBZip2FinishedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarCompressionTarToBZip2FinishedEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarCompressionTarToBZip2FinishedEvent() {
	}

	public final void invoke(TObject Sender) {
		invokeObjectFunc(new Object[]{Sender});
	}

	public TSBTarCompressionTarToBZip2FinishedEvent(Callback callback) {
		// The single TObject.class entry must match the one parameter of the Callback method.
		super(callback, "tsbTarCompressionTarToBZip2FinishedEventCallback", new Class[]{TObject.class});
	}
}
