/*
 * Wraps a handler that is asked for metadata bytes, given only the sender. invoke forwards the
 * sender to invokeObjectFunc and returns the result cast to byte[].
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProtectedObjectMetadataNeededEvent extends FpcBaseProcVarType
{
	public TSBProtectedObjectMetadataNeededEvent(Object instance, String methodName, Class[] classes)
	{
		super(instance, methodName, classes);
	}

	public TSBProtectedObjectMetadataNeededEvent(TMethod m)
	{
		super(m);
	}

	public TSBProtectedObjectMetadataNeededEvent()
	{
		super();
	}

	public final byte[] invoke(TObject Sender)
	{
		byte[] result = new byte[0];
		// The empty array above is always replaced, so a null result reaches the caller as null
		// rather than as an empty array.
		result = (byte[])invokeObjectFunc(new Object[] {Sender});
		return result;
	}

	public static interface Callback
	{
		byte[] tsbProtectedObjectMetadataNeededEventCallback(TObject Sender);
	}

	public TSBProtectedObjectMetadataNeededEvent(Callback intf)
	{
		super();
		// Binds intf's callback by name with a single TObject parameter. Only class literals are
		// used here, so no checked exception can arise and no try block is needed.
		new FpcBaseProcVarType(intf, "tsbProtectedObjectMetadataNeededEventCallback",
			new Class[] {TObject.class}).method.fpcDeepCopy(super.method);
	}
}
