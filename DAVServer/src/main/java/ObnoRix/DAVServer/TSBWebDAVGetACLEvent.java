/*
 * Wraps a handler for the ACL event, taking the sender, a URL, a TElWebDAVPrincipal, a List and an
 * OwnList flag object, and calls it through invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVGetACLEvent extends FpcBaseProcVarType {
	public TSBWebDAVGetACLEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVGetACLEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVGetACLEvent() {
	}
	
	/**
	 * List and OwnList are the caller's own objects. Entries the handler adds to List and the
	 * state it leaves in OwnList are both visible to the caller after the call returns.
	 */
	public final void invoke(final TObject Sender, final String URL, final TElWebDAVPrincipal Principal, final ArrayList List, final TSBBoolean OwnList) {
		super.invokeObjectFunc(new Object[] {Sender, URL, Principal, List, OwnList});
	}
	
	public TSBWebDAVGetACLEvent(final TSBWebDAVGetACLEvent.Callback intf) {
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVGetACLEventCallback",
			new Class[] {TObject.class, String.class, TElWebDAVPrincipal.class, ArrayList.class, TSBBoolean.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVGetACLEventCallback(final TObject Sender, final String URL, final TElWebDAVPrincipal Principal, final ArrayList List, final TSBBoolean OwnList);
	}
}
