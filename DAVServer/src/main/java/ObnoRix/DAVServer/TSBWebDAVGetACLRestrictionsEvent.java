/*
 * Wraps a handler for the ACL-restrictions event and calls it through invoke. Invoke passes the
 * sender, a URL, a principal and a TElWebDAVACLRestrictions object from the DAVCommon package.
 */
package ObnoRix.DAVServer;

import ObnoRix.DAVCommon.TElWebDAVACLRestrictions;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVGetACLRestrictionsEvent extends FpcBaseProcVarType {
	public TSBWebDAVGetACLRestrictionsEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVGetACLRestrictionsEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVGetACLRestrictionsEvent() {
	}
	
	public final void invoke(final TObject Sender, final String URL, final TElWebDAVPrincipal Principal, final TElWebDAVACLRestrictions Restrictions) {
		super.invokeObjectFunc(new Object[] {Sender, URL, Principal, Restrictions});
	}
	
	public TSBWebDAVGetACLRestrictionsEvent(final TSBWebDAVGetACLRestrictionsEvent.Callback intf) {
		// The temporary FpcBaseProcVarType serves only to bind the callback by name and the four
		// parameter classes. Once its method has been deep-copied, this code keeps no reference to
		// it.
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVGetACLRestrictionsEventCallback",
			new Class[] {TObject.class, String.class, TElWebDAVPrincipal.class, TElWebDAVACLRestrictions.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVGetACLRestrictionsEventCallback(final TObject Sender, final String URL, final TElWebDAVPrincipal Principal, final TElWebDAVACLRestrictions Restrictions);
	}
}
