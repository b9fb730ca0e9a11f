/*
 * Wraps a handler that receives a block of body bytes as a sender, a buffer, a start index and a
 * size, and returns nothing. invoke forwards the four arguments unchanged to invokeObjectFunc. The
 * Callback constructor binds an implementation whose method matches the name and class list given
 * there.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProtectedObjectBodyBlockEvent extends FpcBaseProcVarType
{
	public TSBProtectedObjectBodyBlockEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBProtectedObjectBodyBlockEvent(TMethod m)
	{
		super(m);
	}

	public TSBProtectedObjectBodyBlockEvent()
	{
		super();
	}

	public final void invoke(TObject Sender, byte[] Buffer, int StartIndex, int Size)
	{
		invokeObjectFunc(new Object[] {Sender, Buffer, StartIndex, Size});
	}

	public static interface Callback
	{
		void tsbProtectedObjectBodyBlockEventCallback(TObject Sender, byte[] Buffer, 
			int StartIndex, int Size);
	}

	public TSBProtectedObjectBodyBlockEvent(Callback intf)
	{
		super();
		try
		{
			// The class list must stay in step with the Callback method's parameters: TObject,
			// byte[] (written "[B"), int, int.
			new FpcBaseProcVarType(intf, "tsbProtectedObjectBodyBlockEventCallback",
				new Class[] {TObject.class, Class.forName("[B"), int.class, int.class}).method.fpcDeepCopy(super.method);
		} 
		catch(Throwable E) {throw rethrow(E);}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Nothing here returns normally; the throw always leaves the method with the caller's
		// original throwable.
		throw (T)thrown;
	}
}
