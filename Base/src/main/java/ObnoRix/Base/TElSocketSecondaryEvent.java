package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Called while a socket connects when its secondary socket has data to read; the handler reads it
 * and may set AbortConnect to give up the connection.
 */
public final class TElSocketSecondaryEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElSocket Socket, int State, TSBBoolean AbortConnect)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = Socket;
		args[2] = State;
		args[3] = AbortConnect;
		invokeObjectFunc(args);
	}

	public TElSocketSecondaryEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TElSocketSecondaryEvent(TMethod meth)
	{
		super(meth);
	}

	public TElSocketSecondaryEvent()
	{
		super();
	}
}
