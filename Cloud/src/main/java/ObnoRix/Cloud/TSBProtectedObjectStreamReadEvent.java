/*
 * Wraps a handler that gets a sender, a long offset, a destination TElStream, a long maximum
 * count, a long array Read and a TSBBoolean Last, and returns nothing. invoke boxes Offset and
 * MaxCount as Long and forwards all six arguments to invokeObjectFunc in declaration order.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProtectedObjectStreamReadEvent extends FpcBaseProcVarType
{
	public TSBProtectedObjectStreamReadEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBProtectedObjectStreamReadEvent(TMethod m)
	{
		super(m);
	}

	public TSBProtectedObjectStreamReadEvent()
	{
		super();
	}

	public final void invoke(TObject Sender, long Offset, TElStream DestStream, 
		long MaxCount, long[] Read, TSBBoolean Last)
	{
		// Read is an array, so values the handler stores in its elements are visible to the caller
		// after this call returns. Last is likewise the caller's own object.
		invokeObjectFunc(new Object[] {Sender, Offset, DestStream, 
			MaxCount, Read, Last});
	}

	public static interface Callback
	{
		void tsbProtectedObjectStreamReadEventCallback(TObject Sender, long Offset, 
			TElStream DestStream, long MaxCount, 
			long[] Read, TSBBoolean Last);
	}

	public TSBProtectedObjectStreamReadEvent(Callback intf)
	{
		super();
		try
		{
			// "[J" is the JVM name of long[], matching the Read parameter. A
			// ClassNotFoundException from forName leaves through rethrow.
			new FpcBaseProcVarType(intf, "tsbProtectedObjectStreamReadEventCallback",
				new Class[] {TObject.class, long.class, TElStream.class, long.class, 
					Class.forName("[J"), TSBBoolean.class}).method.fpcDeepCopy(super.method);
		} 
		catch(Throwable E) {throw rethrow(E);}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased and checks nothing, so the throwable keeps its original type
		// when it propagates.
		throw (T)thrown;
	}
}
