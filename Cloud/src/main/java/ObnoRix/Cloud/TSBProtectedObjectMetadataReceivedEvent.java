/*
 * Wraps a handler that receives a sender and a metadata byte array, and returns nothing. invoke
 * forwards both to invokeObjectFunc. The array is passed as the same reference, so a handler that
 * writes into it changes the caller's bytes.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProtectedObjectMetadataReceivedEvent extends FpcBaseProcVarType
{
	public TSBProtectedObjectMetadataReceivedEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBProtectedObjectMetadataReceivedEvent(TMethod m)
	{
		super(m);
	}

	public TSBProtectedObjectMetadataReceivedEvent()
	{
		super();
	}

	public final void invoke(TObject Sender, byte[] Metadata)
	{
		invokeObjectFunc(new Object[] {Sender, Metadata});
	}

	public static interface Callback
	{
		void tsbProtectedObjectMetadataReceivedEventCallback(TObject Sender, 
			byte[] Metadata);
	}

	public TSBProtectedObjectMetadataReceivedEvent(Callback intf)
	{
		super();
		try
		{
			// Class.forName("[B") yields byte[].class but declares ClassNotFoundException, which
			// is why this call sits inside a try.
			new FpcBaseProcVarType(intf, "tsbProtectedObjectMetadataReceivedEventCallback",
				new Class[] {TObject.class, Class.forName("[B")}).method.fpcDeepCopy(super.method);
		} 
		catch(Throwable E) {throw rethrow(E);}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to the erased T does nothing at runtime, so the caught throwable is thrown
		// again as it was. The unused RuntimeException return type lets the constructor write
		// throw rethrow(E).
		throw (T)thrown;
	}
}
