package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerFileAllocateEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerFileAllocateEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerFileAllocateEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerFileAllocateEvent () {}

	/**
	 * Success is the only object the handler can use to send a result back, since invoke returns
	 * void.
	 */
	public final void invoke(TObject Sender, long Size, TSBBoolean Success)
	{
		Object[] argsCopy = new Object[3];
		argsCopy[0] = Sender;
		// Size is autoboxed to a Long when stored in the array.
		argsCopy[1] = Size;
		argsCopy[2] = Success;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerFileAllocateEventCallback(TObject Sender, long Size, TSBBoolean Success);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerFileAllocateEvent(Callback callback)
	{
		// long.class, not Long.class, because the interface method takes a primitive. The type
		// list must follow the declared signature.
		new FpcBaseProcVarType(callback, "tsbftpsServerFileAllocateEventCallback", new Class[]{TObject.class, long.class, TSBBoolean.class}).method.fpcDeepCopy(method);
	}
}
