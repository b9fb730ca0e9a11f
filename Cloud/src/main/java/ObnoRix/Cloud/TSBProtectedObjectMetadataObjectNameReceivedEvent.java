/*
 * Wraps a handler that is notified with a sender and an object name string, and returns nothing.
 * invoke forwards both values to invokeObjectFunc. The handler is bound from an object and method
 * name, from a TMethod, or from a Callback implementation.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProtectedObjectMetadataObjectNameReceivedEvent extends FpcBaseProcVarType
{
	public TSBProtectedObjectMetadataObjectNameReceivedEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBProtectedObjectMetadataObjectNameReceivedEvent(TMethod m)
	{
		super(m);
	}

	public TSBProtectedObjectMetadataObjectNameReceivedEvent()
	{
		super();
	}

	public final void invoke(TObject Sender, String ObjName)
	{
		invokeObjectFunc(new Object[] {Sender, ObjName});
	}

	public static interface Callback
	{
		void tsbProtectedObjectMetadataObjectNameReceivedEventCallback(TObject Sender, String ObjName);
	}

	public TSBProtectedObjectMetadataObjectNameReceivedEvent(Callback intf)
	{
		super();
		// The parameter classes, TObject and String, must match the Callback declaration. The
		// binding reaches this instance's method through fpcDeepCopy.
		new FpcBaseProcVarType(intf, "tsbProtectedObjectMetadataObjectNameReceivedEventCallback",
			new Class[] {TObject.class, String.class}).method.fpcDeepCopy(super.method);
	}
}
