/*
 * Wraps a handler that gets a sender, a byte buffer, a start index and a size, and returns
 * nothing. invoke forwards the four values to invokeObjectFunc in that order. The Callback
 * constructor binds an implementation whose method matches the name and class list below.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProtectedObjectReadEvent extends FpcBaseProcVarType
{
	public TSBProtectedObjectReadEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBProtectedObjectReadEvent(TMethod m)
	{
		super(m);
	}

	public TSBProtectedObjectReadEvent()
	{
		super();
	}

	public final void invoke(TObject Sender, byte[] Buffer, int StartIndex, int Size)
	{
		invokeObjectFunc(new Object[] {Sender, Buffer, StartIndex, Size});
	}

	public static interface Callback
	{
		void tsbProtectedObjectReadEventCallback(TObject Sender, byte[] Buffer, 
			int StartIndex, int Size);
	}

	public TSBProtectedObjectReadEvent(Callback intf)
	{
		super();
		try
		{
			// "[B" names byte[]. The list must keep the same order as the Callback parameters:
			// TObject, byte[], int, int.
			new FpcBaseProcVarType(intf, "tsbProtectedObjectReadEventCallback",
				new Class[] {TObject.class, Class.forName("[B"), int.class, int.class}).method.fpcDeepCopy(super.method);
		} 
		catch(Throwable E) {throw rethrow(E);}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast is erased, so the caught throwable propagates as its own type. The
		// RuntimeException return type only lets callers write throw rethrow(E).
		throw (T)thrown;
	}
}
