/*
 * Wraps a handler for the before-upload event, taking the sender, a URL and an Allow object, and
 * calls it through invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVBeforeUploadEvent extends FpcBaseProcVarType {
	public TSBWebDAVBeforeUploadEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVBeforeUploadEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVBeforeUploadEvent() {
	}
	
	public final void invoke(final TObject Sender, final TSBString URL, final TSBBoolean Allow) {
		super.invokeObjectFunc(new Object[] {Sender, URL, Allow});
	}
	
	public TSBWebDAVBeforeUploadEvent(final TSBWebDAVBeforeUploadEvent.Callback intf) {
		// Builds a throwaway wrapper bound to the callback by method name and parameter classes,
		// then deep-copies its method with this instance's method field as the target. The name
		// and classes must match Callback exactly.
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVBeforeUploadEventCallback",
			new Class[] {TObject.class, TSBString.class, TSBBoolean.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVBeforeUploadEventCallback(final TObject Sender, final TSBString URL, final TSBBoolean Allow);
	}
}
