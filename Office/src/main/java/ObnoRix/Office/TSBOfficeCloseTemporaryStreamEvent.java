package ObnoRix.Office;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Hands back a temporary stream that the package does not free itself.
 */
public final class TSBOfficeCloseTemporaryStreamEvent extends FpcBaseProcVarType
{
	public TSBOfficeCloseTemporaryStreamEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBOfficeCloseTemporaryStreamEvent()
	{
	}

	public final void invoke(TObject Sender, TElStream Stream)
	{
		invokeObjectFunc(new Object[] { Sender, Stream });
	}
}
