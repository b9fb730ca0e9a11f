/*
 * Wraps a handler that gets a sender and a TElStream array, and returns nothing directly. Because
 * the array itself is passed, a handler can store a stream in one of its elements, and the caller
 * sees it after invoke returns. Binding works from an object and method name, from a TMethod, or
 * from a Callback implementation.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProtectedObjectOutputStreamNeededEvent extends FpcBaseProcVarType
{
	public TSBProtectedObjectOutputStreamNeededEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBProtectedObjectOutputStreamNeededEvent(TMethod m)
	{
		super(m);
	}

	public TSBProtectedObjectOutputStreamNeededEvent()
	{
		super();
	}

	public final void invoke(TObject Sender, TElStream[] Stream)
	{
		// Stream is placed as a single element of the argument array, so the handler receives the
		// caller's array object itself.
		invokeObjectFunc(new Object[] {Sender, Stream});
	}

	public static interface Callback
	{
		void tsbProtectedObjectOutputStreamNeededEventCallback(TObject Sender, 
			TElStream[] Stream);
	}

	public TSBProtectedObjectOutputStreamNeededEvent(Callback intf)
	{
		super();
		// Class.forName can throw ClassNotFoundException, for example if TElStream is moved. The
		// catch turns that into an undeclared throw through rethrow.
		try
		{
			// "[LObnoRix.Base.TElStream;" is the JVM name of TElStream[]. Renaming or
			// moving TElStream breaks this string without a compile error.
			new FpcBaseProcVarType(intf, "tsbProtectedObjectOutputStreamNeededEventCallback",
				new Class[] {TObject.class, Class.forName("[LObnoRix.Base.TElStream;")}).method.fpcDeepCopy(super.method);
		} 
		catch(Throwable E) {throw rethrow(E);}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Erasure makes this cast a no-op, so the original exception type survives. The method
		// never actually returns a RuntimeException.
		throw (T)thrown;
	}
}
