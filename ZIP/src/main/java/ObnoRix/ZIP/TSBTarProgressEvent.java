/*
 * Adapts a Tar progress handler that receives the sender, a processed/total pair, an overall
 * processed/total pair and a TSBBoolean cancel flag, all passed through invoke to the bound
 * target.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarProgressEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbTarProgressEventCallback(TObject Sender, long Processed, long Total, long OverallProcessed, long OverallTotal,
			TSBBoolean Cancel);
	}

	public TSBTarProgressEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarProgressEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarProgressEvent() {
	}

	public final void invoke(TObject Sender, long Processed, long Total, long OverallProcessed, long OverallTotal,
		TSBBoolean Cancel) {
		// The four long counts are autoboxed here. The Callback constructor lists them as
		// long.class, so the handler must take primitive longs in this same order.
		invokeObjectFunc(new Object[]{Sender, Processed, Total, OverallProcessed, OverallTotal, Cancel});
	}

	public TSBTarProgressEvent(Callback callback) {
		super(callback, "tsbTarProgressEventCallback", new Class[]{TObject.class, long.class, long.class, long.class, long.class,
			TSBBoolean.class});
	}
}
