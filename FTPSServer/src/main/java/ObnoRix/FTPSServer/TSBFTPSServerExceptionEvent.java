package ObnoRix.FTPSServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerExceptionEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerExceptionEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerExceptionEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerExceptionEvent () {}

	/**
	 * Sender goes first and Ex second, the same order as the Class[] in the Callback constructor.
	 */
	public final void invoke(TObject Sender, Exception Ex)
	{
		// Swapping the two slots breaks the match with the bound method's parameter order.
		Object[] argsCopy = new Object[2];
		argsCopy[0] = Sender;
		argsCopy[1] = Ex;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerExceptionEventCallback(TObject Sender, Exception Ex);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerExceptionEvent(Callback callback)
	{
		// Exception.class names the declared parameter type of the interface method. A different
		// class here would not match that method.
		new FpcBaseProcVarType(callback, "tsbftpsServerExceptionEventCallback", new Class[]{TObject.class, Exception.class}).method.fpcDeepCopy(method);
	}
}
