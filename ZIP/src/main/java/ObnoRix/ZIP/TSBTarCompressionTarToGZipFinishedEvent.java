/*
 * Adapts a handler that is notified when a Tar-to-GZip compression finishes. It mirrors the BZip2
 * finished event: invoke passes only the sender to the bound target.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarCompressionTarToGZipFinishedEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbTarCompressionTarToGZipFinishedEventCallback(TObject Sender);
	}

	public TSBTarCompressionTarToGZipFinishedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarCompressionTarToGZipFinishedEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarCompressionTarToGZipFinishedEvent() {
	}

	public final void invoke(TObject Sender) {
		invokeObjectFunc(new Object[]{Sender});
	}

	/**
	 * The method name literal must equal the Callback method's name for the base class to bind
	 * that method.
	 */
	public TSBTarCompressionTarToGZipFinishedEvent(Callback callback) {
		super(callback, "tsbTarCompressionTarToGZipFinishedEventCallback", new Class[]{TObject.class});
	}
}
