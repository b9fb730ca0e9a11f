/*
 * Adapts a handler that is consulted before a Tar-to-GZip compression starts. invoke forwards the
 * sender and a TSBBoolean named Compress, the same shape as the BZip2 start event.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarCompressionTarToGZipStartEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbTarCompressionTarToGZipStartEventCallback(TObject Sender, TSBBoolean Compress);
	}

	public TSBTarCompressionTarToGZipStartEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarCompressionTarToGZipStartEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarCompressionTarToGZipStartEvent() {
	}

	public final void invoke(TObject Sender, TSBBoolean Compress) {
		// Compress travels as the caller's own object, so the handler and the caller share one
		// instance across the call.
		invokeObjectFunc(new Object[]{Sender, Compress});
	}

	public TSBTarCompressionTarToGZipStartEvent(Callback callback) {
		super(callback, "tsbTarCompressionTarToGZipStartEventCallback", new Class[]{TObject.class, TSBBoolean.class});
	}
}
