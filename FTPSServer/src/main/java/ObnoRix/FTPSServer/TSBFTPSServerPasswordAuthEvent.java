package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerPasswordAuthEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerPasswordAuthEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerPasswordAuthEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerPasswordAuthEvent () {}

	/**
	 * Login and Password are both Strings, so only slot order distinguishes them. The decision
	 * comes back through Allow, since invoke returns void.
	 */
	public final void invoke(TObject Sender, String Login, String Password, TSBBoolean Allow)
	{
		// Keep Login before Password to match the Class[] in the Callback constructor.
		Object[] argsCopy = new Object[4];
		argsCopy[0] = Sender;
		argsCopy[1] = Login;
		argsCopy[2] = Password;
		argsCopy[3] = Allow;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerPasswordAuthEventCallback(TObject Sender, String Login, String Password, TSBBoolean Allow);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerPasswordAuthEvent(Callback callback)
	{
		// The string must equal the interface method name for the binding to resolve.
		new FpcBaseProcVarType(callback, "tsbftpsServerPasswordAuthEventCallback", new Class[]{TObject.class, String.class, String.class, TSBBoolean.class}).method.fpcDeepCopy(method);
	}
}
