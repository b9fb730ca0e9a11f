package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerPassiveModeRequestEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerPassiveModeRequestEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerPassiveModeRequestEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerPassiveModeRequestEvent () {}

	/**
	 * Address is a TSBString rather than a plain String, matching the interface method. A
	 * handler's result can come back only through Address, Port and Success, since invoke returns
	 * void.
	 */
	public final void invoke(TObject Sender, TSBString Address, TSBInteger Port, TSBBoolean Success)
	{
		// The slots are Sender, Address, Port, Success, in that order. This must match the Class[]
		// in the Callback constructor.
		Object[] argsCopy = new Object[4];
		argsCopy[0] = Sender;
		argsCopy[1] = Address;
		argsCopy[2] = Port;
		argsCopy[3] = Success;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerPassiveModeRequestEventCallback(TObject Sender, TSBString Address, TSBInteger Port, TSBBoolean Success);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerPassiveModeRequestEvent(Callback callback)
	{
		// The name and the four types must follow the Callback method exactly, or the binding
		// fails.
		new FpcBaseProcVarType(callback, "tsbftpsServerPassiveModeRequestEventCallback", new Class[]{TObject.class, TSBString.class, TSBInteger.class, TSBBoolean.class}).method.fpcDeepCopy(method);
	}
}
