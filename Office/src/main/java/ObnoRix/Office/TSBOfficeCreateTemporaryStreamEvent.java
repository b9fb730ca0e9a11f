package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Asks for a stream to hold temporary data of about ExpectedSize bytes; the handler puts its stream
 * and whether the package frees it into Params.
 */
public final class TSBOfficeCreateTemporaryStreamEvent extends FpcBaseProcVarType
{
	public TSBOfficeCreateTemporaryStreamEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBOfficeCreateTemporaryStreamEvent()
	{
	}

	public final void invoke(TObject Sender, long ExpectedSize, TElOfficeCreateTemporaryStreamEventParams Params)
	{
		invokeObjectFunc(new Object[] { Sender, ExpectedSize, Params });
	}
}
