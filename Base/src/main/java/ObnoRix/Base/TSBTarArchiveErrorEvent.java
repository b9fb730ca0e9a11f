package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Tells of an error in a tar archive (TElTarProcessor); the handler sets TryContinue to go on
 * with the archive or clears it to stop.
 */
public class TSBTarArchiveErrorEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tsbTarArchiveErrorEventCallback(TObject Sender, int ErrorCode, String ErrorMessage, TSBBoolean TryContinue);
	}

	public TSBTarArchiveErrorEvent()
	{
	}

	public TSBTarArchiveErrorEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBTarArchiveErrorEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBTarArchiveErrorEvent(Callback callback)
	{
		super(callback, "tsbTarArchiveErrorEventCallback", new Class[] { TObject.class, int.class, String.class, TSBBoolean.class });
	}

	public final void invoke(TObject Sender, int ErrorCode, String ErrorMessage, TSBBoolean TryContinue)
	{
		invokeObjectFunc(new Object[] { Sender, ErrorCode, ErrorMessage, TryContinue });
	}
}
