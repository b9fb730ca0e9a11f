package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerFileInfoNeededEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerFileInfoNeededEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerFileInfoNeededEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerFileInfoNeededEvent () {}

	/**
	 * Info and ErrorCode are objects supplied by the caller. With a void return, whatever the
	 * handler reports has to be placed in them.
	 */
	public final void invoke(TObject Sender, String Path, TElFTPSServerFileInfo Info, TSBInteger ErrorCode)
	{
		// The slot order Sender, Path, Info, ErrorCode is fixed by the Class[] in the Callback
		// constructor.
		Object[] argsCopy = new Object[4];
		argsCopy[0] = Sender;
		argsCopy[1] = Path;
		argsCopy[2] = Info;
		argsCopy[3] = ErrorCode;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerFileInfoNeededEventCallback(TObject Sender, String Path, TElFTPSServerFileInfo Info, TSBInteger ErrorCode);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerFileInfoNeededEvent(Callback callback)
	{
		// The temporary wrapper is discarded after its method is deep-copied into this instance.
		new FpcBaseProcVarType(callback, "tsbftpsServerFileInfoNeededEventCallback", new Class[]{TObject.class, String.class, TElFTPSServerFileInfo.class, TSBInteger.class}).method.fpcDeepCopy(method);
	}
}
