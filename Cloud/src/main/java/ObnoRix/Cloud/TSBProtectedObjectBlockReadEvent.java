/*
 * Wraps a block-read handler. It gets a sender, a long offset, a byte buffer with a start index
 * and a maximum size, and TSBInteger and TSBBoolean holders named Read and Last. invoke forwards
 * all seven arguments in order to invokeObjectFunc. The Callback constructor binds an
 * implementation by method name and parameter classes.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProtectedObjectBlockReadEvent extends FpcBaseProcVarType
{
	public TSBProtectedObjectBlockReadEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBProtectedObjectBlockReadEvent(TMethod m)
	{
		super(m);
	}

	public TSBProtectedObjectBlockReadEvent()
	{
		super();
	}

	public final void invoke(TObject Sender, long Offset, byte[] Buffer, int StartIndex, 
		int MaxSize, TSBInteger Read, TSBBoolean Last)
	{
		// Offset, StartIndex and MaxSize are autoboxed to Long and Integer here. Read and Last go
		// in as the caller's own objects, so any change the handler makes to them is what the
		// caller reads afterwards.
		invokeObjectFunc(new Object[] {Sender, Offset, Buffer, StartIndex, 
			MaxSize, Read, Last});
	}

	public static interface Callback
	{
		void tsbProtectedObjectBlockReadEventCallback(TObject Sender, long Offset, 
			byte[] Buffer, int StartIndex, int MaxSize, 
			TSBInteger Read, TSBBoolean Last);
	}

	public TSBProtectedObjectBlockReadEvent(Callback intf)
	{
		super();
		try
		{
			// "[B" is the JVM name of byte[]. Class.forName declares a checked
			// ClassNotFoundException, which the catch below passes on through rethrow.
			new FpcBaseProcVarType(intf, "tsbProtectedObjectBlockReadEventCallback",
				new Class[] {TObject.class, long.class, Class.forName("[B"), int.class, 
					int.class, TSBInteger.class, TSBBoolean.class}).method.fpcDeepCopy(super.method);
		} 
		catch(Throwable E) {throw rethrow(E);}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is erased, so this cast does nothing at runtime and the original throwable, checked or
		// not, propagates unchanged. The RuntimeException return type exists only so callers can
		// write throw rethrow(E).
		throw (T)thrown;
	}
}
