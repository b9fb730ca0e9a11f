/*
 * Adapts a GZip progress handler so it can be called as a method reference. A constructor binds
 * the target through the base class, and invoke passes it the sender, the processed and total
 * counts, and a cancel flag.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBGZipProgressEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbgZipProgressEventCallback(TObject Sender, long Processed, long Total, TSBBoolean Cancel);
	}

	public TSBGZipProgressEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBGZipProgressEvent(TMethod meth) {
		super(meth);
	}

	public TSBGZipProgressEvent() {
	}

	public final void invoke(TObject Sender, long Processed, long Total, TSBBoolean Cancel) {
		// The two long counts are autoboxed into the argument array, in the order set by the
		// Callback signature.
		invokeObjectFunc(new Object[]{Sender, Processed, Total, Cancel});
	}

	public TSBGZipProgressEvent(Callback callback) {
		super(callback, "tsbgZipProgressEventCallback", new Class[]{TObject.class, long.class, long.class, TSBBoolean.class});
	}
}
