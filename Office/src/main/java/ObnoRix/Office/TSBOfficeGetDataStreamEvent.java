package ObnoRix.Office;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Asks for the data of the OpenDocument package entry at Path that was created without data, when
 * the entry is first read; with no stream the entry reads as absent.
 */
public final class TSBOfficeGetDataStreamEvent extends FpcBaseProcVarType
{
	public TSBOfficeGetDataStreamEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBOfficeGetDataStreamEvent()
	{
	}

	public final TElStream invoke(TObject Sender, String Path)
	{
		return (TElStream) invokeObjectFunc(new Object[] { Sender, Path });
	}
}
