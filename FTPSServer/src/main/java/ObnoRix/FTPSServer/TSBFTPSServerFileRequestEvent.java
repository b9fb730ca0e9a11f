package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerFileRequestEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerFileRequestEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerFileRequestEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerFileRequestEvent () {}

	/**
	 * A result from the handler can reach the caller only through ErrorCode, since invoke returns
	 * void.
	 */
	public final void invoke(TObject Sender, String Path, TSBInteger ErrorCode)
	{
		// The order Sender, Path, ErrorCode matches the Class[] used to bind the callback.
		Object[] argsCopy = new Object[3];
		argsCopy[0] = Sender;
		argsCopy[1] = Path;
		argsCopy[2] = ErrorCode;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerFileRequestEventCallback(TObject Sender, String Path, TSBInteger ErrorCode);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerFileRequestEvent(Callback callback)
	{
		// A fresh wrapper resolves the callback method by name and types. Its method is then
		// deep-copied into this instance and the wrapper is dropped.
		new FpcBaseProcVarType(callback, "tsbftpsServerFileRequestEventCallback", new Class[]{TObject.class, String.class, TSBInteger.class}).method.fpcDeepCopy(method);
	}
}
