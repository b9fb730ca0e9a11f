package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerRestartTransferRequestEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerRestartTransferRequestEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerRestartTransferRequestEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerRestartTransferRequestEvent () {}

	/**
	 * Offset is a primitive long and is autoboxed to a Long in the array. The outcome comes back
	 * through Success, because nothing is returned.
	 */
	public final void invoke(TObject Sender, long Offset, TSBBoolean Success)
	{
		// The slot order Sender, Offset, Success must follow the Class[] in the Callback
		// constructor.
		Object[] argsCopy = new Object[3];
		argsCopy[0] = Sender;
		argsCopy[1] = Offset;
		argsCopy[2] = Success;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerRestartTransferRequestEventCallback(TObject Sender, long Offset, TSBBoolean Success);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerRestartTransferRequestEvent(Callback callback)
	{
		// long.class matches the primitive Offset parameter. Long.class would not match the
		// interface method.
		new FpcBaseProcVarType(callback, "tsbftpsServerRestartTransferRequestEventCallback", new Class[]{TObject.class, long.class, TSBBoolean.class}).method.fpcDeepCopy(method);
	}
}
