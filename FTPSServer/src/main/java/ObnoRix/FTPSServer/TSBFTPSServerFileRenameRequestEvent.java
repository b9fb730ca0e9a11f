package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerFileRenameRequestEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerFileRenameRequestEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerFileRenameRequestEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerFileRenameRequestEvent () {}

	/**
	 * OldName and NewName are both Strings, so only their position tells them apart. Swapping the
	 * slots would still match by type and would silently reverse the rename.
	 */
	public final void invoke(TObject Sender, String OldName, String NewName, TSBInteger ErrorCode)
	{
		Object[] argsCopy = new Object[4];
		argsCopy[0] = Sender;
		argsCopy[1] = OldName;
		argsCopy[2] = NewName;
		argsCopy[3] = ErrorCode;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerFileRenameRequestEventCallback(TObject Sender, String OldName, String NewName, TSBInteger ErrorCode);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerFileRenameRequestEvent(Callback callback)
	{
		// The two String.class entries stay in the OldName, NewName order of the interface method.
		new FpcBaseProcVarType(callback, "tsbftpsServerFileRenameRequestEventCallback", new Class[]{TObject.class, String.class, String.class, TSBInteger.class}).method.fpcDeepCopy(method);
	}
}
