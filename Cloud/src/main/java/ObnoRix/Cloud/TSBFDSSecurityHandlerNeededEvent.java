/*
 * Wraps a handler that is asked for a security handler, given a sender, a storage object and a
 * data object. invoke forwards the three arguments to invokeObjectFunc and casts whatever comes
 * back.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFDSSecurityHandlerNeededEvent extends FpcBaseProcVarType
{
	public TSBFDSSecurityHandlerNeededEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBFDSSecurityHandlerNeededEvent(TMethod m)
	{
		super(m);
	}

	public TSBFDSSecurityHandlerNeededEvent()
	{
		super();
	}

	public final TElCustomDataStorageSecurityHandler invoke(TObject Sender, 
		TElCustomDataStorageObject Obj, TObject Data)
	{
		TElCustomDataStorageSecurityHandler result = null;
		// This assignment always overwrites the null set above. A null result passes through
		// unchanged, while any other type fails here with a ClassCastException.
		result = (TElCustomDataStorageSecurityHandler)invokeObjectFunc(new Object[] {Sender, Obj, Data});
		return result;
	}

	public static interface Callback
	{
		TElCustomDataStorageSecurityHandler tsbfdsSecurityHandlerNeededEventCallback(TObject Sender, 
			TElCustomDataStorageObject Obj, TObject Data);
	}

	public TSBFDSSecurityHandlerNeededEvent(Callback intf)
	{
		super();
		// Binds intf by method name and its three parameter classes, which must match the Callback
		// method. The throwaway wrapper's method is then given this instance's method through
		// fpcDeepCopy.
		new FpcBaseProcVarType(intf, "tsbfdsSecurityHandlerNeededEventCallback",
			new Class[] {TObject.class, TElCustomDataStorageObject.class, TObject.class}).method.fpcDeepCopy(super.method);
	}
}
