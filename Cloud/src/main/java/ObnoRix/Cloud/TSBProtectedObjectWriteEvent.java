/*
 * Wraps a handler that gets a sender, a byte buffer, a start index and a size, and returns
 * nothing. invoke forwards the four values to invokeObjectFunc in that order. The Callback
 * constructor binds an implementation whose method matches the name and class list below.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProtectedObjectWriteEvent extends FpcBaseProcVarType
{
	public TSBProtectedObjectWriteEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBProtectedObjectWriteEvent(TMethod m)
	{
		super(m);
	}

	public TSBProtectedObjectWriteEvent()
	{
		super();
	}

	public final void invoke(TObject Sender, byte[] Buffer, int StartIndex, int Size)
	{
		invokeObjectFunc(new Object[] {Sender, Buffer, StartIndex, Size});
	}

	public static interface Callback
	{
		void tsbProtectedObjectWriteEventCallback(TObject Sender, byte[] Buffer, 
			int StartIndex, int Size);
	}

	public TSBProtectedObjectWriteEvent(Callback intf)
	{
		super();
		try
		{
			// The class list must match the Callback parameters in order: TObject, byte[] (written
			// "[B"), int, int. forName's checked exception is the reason for the try.
			new FpcBaseProcVarType(intf, "tsbProtectedObjectWriteEventCallback",
				new Class[] {TObject.class, Class.forName("[B"), int.class, int.class}).method.fpcDeepCopy(super.method);
		} 
		catch(Throwable E) {throw rethrow(E);}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Erasure turns this cast into a no-op, so any caught throwable, checked or not, is
		// rethrown unchanged without being declared.
		throw (T)thrown;
	}
}
