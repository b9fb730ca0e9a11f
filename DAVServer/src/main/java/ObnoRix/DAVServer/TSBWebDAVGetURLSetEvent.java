/*
 * Wraps a handler for the URL-set event, taking the sender, a URL, a principal and a
 * TElStringList, and calls it through invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVGetURLSetEvent extends FpcBaseProcVarType {
	public TSBWebDAVGetURLSetEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVGetURLSetEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVGetURLSetEvent() {
	}
	
	public final void invoke(final TObject Sender, final String URL, final TElWebDAVPrincipal Principal, final TElStringList List) {
		// List is the caller's own TElStringList. Anything the handler puts into it is still there
		// for the caller after the call.
		super.invokeObjectFunc(new Object[] {Sender, URL, Principal, List});
	}
	
	public TSBWebDAVGetURLSetEvent(final TSBWebDAVGetURLSetEvent.Callback intf) {
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVGetURLSetEventCallback",
			new Class[] {TObject.class, String.class, TElWebDAVPrincipal.class, TElStringList.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVGetURLSetEventCallback(final TObject Sender, final String URL, final TElWebDAVPrincipal Principal, final TElStringList List);
	}
}
