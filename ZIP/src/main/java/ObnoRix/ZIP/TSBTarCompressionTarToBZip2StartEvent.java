/*
 * Adapts a handler that is consulted before a Tar-to-BZip2 compression starts. invoke passes the
 * bound target the sender and a TSBBoolean named Compress, with no directory entry, unlike the
 * per-entry start events.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarCompressionTarToBZip2StartEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbTarCompressionTarToBZip2StartEventCallback(TObject Sender, TSBBoolean Compress);
	}

	public TSBTarCompressionTarToBZip2StartEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarCompressionTarToBZip2StartEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarCompressionTarToBZip2StartEvent() {
	}

	public final void invoke(TObject Sender, TSBBoolean Compress) {
		// The arguments go in Callback order, sender first, so the array lines up with the class
		// list in the Callback constructor.
		invokeObjectFunc(new Object[]{Sender, Compress});
	}

	public TSBTarCompressionTarToBZip2StartEvent(Callback callback) {
		super(callback, "tsbTarCompressionTarToBZip2StartEventCallback", new Class[]{TObject.class, TSBBoolean.class});
	}
}
