/*
 * Binds a progress handler and calls it with Sender, Total, Current and the Cancel holder; here
 * the Callback constructor passes the interface straight to the super constructor, with no
 * separate delegate.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Reports Current of Total done; the handler sets Cancel to stop the operation. */
public class TSBProgressEvent extends FpcBaseProcVarType {
	public final void invoke(TObject Sender, long Total, long Current, TSBBoolean Cancel) {
		invokeObjectFunc(new Object[] { Sender, Total, Current, Cancel });
	}

	public static interface Callback {
		public void tsbProgressEventCallback(TObject Sender, long Total, long Current, TSBBoolean Cancel);
	}

	public TSBProgressEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBProgressEvent(TMethod meth) {
		super(meth);
	}

	public TSBProgressEvent() {
		super();
	}

	public TSBProgressEvent(Callback intf) {
		// Long.TYPE is the primitive long class, which matches the callback's long parameters;
		// Long.class would describe a different signature.
		super(intf, "tsbProgressEventCallback", new Class[] { TObject.class, Long.TYPE, Long.TYPE, TSBBoolean.class });
	}
}
