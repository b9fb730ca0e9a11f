package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerExtPassiveModeRequestEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerExtPassiveModeRequestEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerExtPassiveModeRequestEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerExtPassiveModeRequestEvent () {}

	/**
	 * invoke returns nothing, so any port or success result from the handler has to come back
	 * through the Port and Success objects.
	 */
	public final void invoke(TObject Sender, String Protocol, TSBInteger Port, TSBBoolean Success)
	{
		// Four slots in the order Sender, Protocol, Port, Success, matching the Class[] in the
		// Callback constructor.
		Object[] argsCopy = new Object[4];
		argsCopy[0] = Sender;
		argsCopy[1] = Protocol;
		argsCopy[2] = Port;
		argsCopy[3] = Success;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerExtPassiveModeRequestEventCallback(TObject Sender, String Protocol, TSBInteger Port, TSBBoolean Success);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerExtPassiveModeRequestEvent(Callback callback)
	{
		// The name and type list must track the Callback method. A mismatch in either one breaks
		// the binding.
		new FpcBaseProcVarType(callback, "tsbftpsServerExtPassiveModeRequestEventCallback", new Class[]{TObject.class, String.class, TSBInteger.class, TSBBoolean.class}).method.fpcDeepCopy(method);
	}
}
