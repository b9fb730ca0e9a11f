/*
 * Adapts an LZMA progress handler that, unlike the GZip and Tar progress events, receives no
 * sender. invoke passes the bound target only the processed and total counts and a cancel flag.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBLzmaOnProgressFunc extends FpcBaseProcVarType {
	public interface Callback {
		void tsbLzmaOnProgressFuncCallback(long Processed, long Total, TSBBoolean Cancel);
	}

	public TSBLzmaOnProgressFunc(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBLzmaOnProgressFunc(TMethod meth) {
		super(meth);
	}

	public TSBLzmaOnProgressFunc() {
	}

	public final void invoke(long Processed, long Total, TSBBoolean Cancel) {
		invokeObjectFunc(new Object[]{Processed, Total, Cancel});
	}

	public TSBLzmaOnProgressFunc(Callback callback) {
		// The class list mirrors the Callback parameters one for one, with the counts given as
		// long.class.
		super(callback, "tsbLzmaOnProgressFuncCallback", new Class[]{long.class, long.class, TSBBoolean.class});
	}
}
