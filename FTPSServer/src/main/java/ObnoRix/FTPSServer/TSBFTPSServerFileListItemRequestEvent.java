package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerFileListItemRequestEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerFileListItemRequestEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerFileListItemRequestEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerFileListItemRequestEvent () {}

	/**
	 * Item is handed to the handler together with ErrorCode. Since invoke returns void, a
	 * handler's outcome can only travel back through these objects.
	 */
	public final void invoke(TObject Sender, TElFTPSServerFileInfo Item, TSBInteger ErrorCode)
	{
		// Three slots, in the same order as the Callback signature.
		Object[] argsCopy = new Object[3];
		argsCopy[0] = Sender;
		argsCopy[1] = Item;
		argsCopy[2] = ErrorCode;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerFileListItemRequestEventCallback(TObject Sender, TElFTPSServerFileInfo Item, TSBInteger ErrorCode);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerFileListItemRequestEvent(Callback callback)
	{
		// This string must stay identical to the interface method name. Renaming the method alone
		// breaks the binding.
		new FpcBaseProcVarType(callback, "tsbftpsServerFileListItemRequestEventCallback", new Class[]{TObject.class, TElFTPSServerFileInfo.class, TSBInteger.class}).method.fpcDeepCopy(method);
	}
}
