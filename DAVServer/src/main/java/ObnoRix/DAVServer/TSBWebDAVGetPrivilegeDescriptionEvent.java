/*
 * Wraps a handler for the privilege-description event and calls it through invoke. The privilege
 * arrives as a short, alongside Description and Language objects that the caller keeps hold of.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVGetPrivilegeDescriptionEvent extends FpcBaseProcVarType {
	public TSBWebDAVGetPrivilegeDescriptionEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVGetPrivilegeDescriptionEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVGetPrivilegeDescriptionEvent() {
	}
	
	public final void invoke(final TObject Sender, final short Privilege, final TSBString Description, final TSBString Language) {
		// The short Privilege is autoboxed to a Short when it is placed in the Object array. The
		// Callback constructor registers the same parameter as short.class, and the two must stay
		// in line if the parameter type changes.
		super.invokeObjectFunc(new Object[] {Sender, Privilege, Description, Language});
	}
	
	public TSBWebDAVGetPrivilegeDescriptionEvent(final TSBWebDAVGetPrivilegeDescriptionEvent.Callback intf) {
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVGetPrivilegeDescriptionEventCallback",
			new Class[] {TObject.class, short.class, TSBString.class, TSBString.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVGetPrivilegeDescriptionEventCallback(final TObject Sender, final short Privilege, final TSBString Description, final TSBString Language);
	}
}
