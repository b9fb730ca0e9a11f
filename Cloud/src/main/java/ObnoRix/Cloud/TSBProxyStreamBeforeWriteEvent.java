/*
 * Wraps a handler that is called before a write. It gets a sender, a byte buffer, a start index, a
 * count and a TSBBoolean Skip, and returns nothing. invoke forwards all five arguments to
 * invokeObjectFunc. Skip is passed as the caller's own object, so any change the handler makes to
 * it is what the caller reads afterwards.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProxyStreamBeforeWriteEvent extends FpcBaseProcVarType
{
	public TSBProxyStreamBeforeWriteEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBProxyStreamBeforeWriteEvent(TMethod m)
	{
		super(m);
	}

	public TSBProxyStreamBeforeWriteEvent()
	{
		super();
	}

	public final void invoke(TObject Sender, byte[] Buffer, int StartIndex, 
		int Count, TSBBoolean Skip)
	{
		invokeObjectFunc(new Object[] {Sender, Buffer, StartIndex, 
			Count, Skip});
	}

	public static interface Callback
	{
		void tsbProxyStreamBeforeWriteEventCallback(TObject Sender, byte[] Buffer, 
			int StartIndex, int Count, TSBBoolean Skip);
	}

	public TSBProxyStreamBeforeWriteEvent(Callback intf)
	{
		super();
		try
		{
			// The class list, TObject, byte[], int, int and TSBBoolean, must match the Callback
			// declaration. Nothing checks that pairing at compile time.
			new FpcBaseProcVarType(intf, "tsbProxyStreamBeforeWriteEventCallback",
				new Class[] {TObject.class, Class.forName("[B"), int.class, int.class, 
					TSBBoolean.class}).method.fpcDeepCopy(super.method);
		} 
		catch(Throwable E) {throw rethrow(E);}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is erased, so the original throwable propagates as is. Callers write throw
		// rethrow(E) only to satisfy the compiler.
		throw (T)thrown;
	}
}
