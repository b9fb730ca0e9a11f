/*
 * Wraps a handler that gets a sender, a storage object, a data object and a security handler, and
 * returns nothing. The handler can be bound from an object and method name, from a TMethod, or
 * from a Callback implementation. invoke passes its four arguments, in that order, to
 * invokeObjectFunc.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFDSSecurityHandlerCreatedEvent extends FpcBaseProcVarType
{
	public TSBFDSSecurityHandlerCreatedEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBFDSSecurityHandlerCreatedEvent(TMethod m)
	{
		super(m);
	}

	public TSBFDSSecurityHandlerCreatedEvent()
	{
		super();
	}

	public final void invoke(TObject Sender, TElCustomDataStorageObject Obj,
		TObject Data, TElCustomDataStorageSecurityHandler Handler)
	{
		invokeObjectFunc(new Object[] {Sender, Obj, Data, Handler});
	}

	public static interface Callback
	{
		void tsbfdsSecurityHandlerCreatedEventCallback(TObject Sender, 
			TElCustomDataStorageObject Obj, TObject Data, 
			TElCustomDataStorageSecurityHandler Handler);
	}

	public TSBFDSSecurityHandlerCreatedEvent(Callback intf)
	{
		super();
		// Builds a throwaway wrapper bound to intf and passes this instance's method to
		// fpcDeepCopy on the throwaway's method. The method name and class list must match the
		// Callback declaration above, and the compiler does not check that they do.
		new FpcBaseProcVarType(intf, "tsbfdsSecurityHandlerCreatedEventCallback",
			new Class[] {TObject.class, TElCustomDataStorageObject.class, TObject.class, 
				TElCustomDataStorageSecurityHandler.class}).method.fpcDeepCopy(super.method);
	}
}
