package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerHostRequestEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerHostRequestEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerHostRequestEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerHostRequestEvent () {}

	/**
	 * Host is passed in. Because nothing is returned, a handler reports back only through
	 * ErrorCode.
	 */
	public final void invoke(TObject Sender, String Host, TSBInteger ErrorCode)
	{
		// The slot order must equal the Class[] in the Callback constructor, or the bound method
		// will not match.
		Object[] argsCopy = new Object[3];
		argsCopy[0] = Sender;
		argsCopy[1] = Host;
		argsCopy[2] = ErrorCode;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerHostRequestEventCallback(TObject Sender, String Host, TSBInteger ErrorCode);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerHostRequestEvent(Callback callback)
	{
		// Keep this name and type list in step with the Callback method. Changing either one alone
		// breaks the binding.
		new FpcBaseProcVarType(callback, "tsbftpsServerHostRequestEventCallback", new Class[]{TObject.class, String.class, TSBInteger.class}).method.fpcDeepCopy(method);
	}
}
