package ObnoRix.Office;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Hands back a stream that OnGetDataStream gave, once the package is done with it.
 */
public final class TSBOfficeCloseDataStreamEvent extends FpcBaseProcVarType
{
	public TSBOfficeCloseDataStreamEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBOfficeCloseDataStreamEvent()
	{
	}

	public final void invoke(TObject Sender, TElStream Stream)
	{
		invokeObjectFunc(new Object[] { Sender, Stream });
	}
}
