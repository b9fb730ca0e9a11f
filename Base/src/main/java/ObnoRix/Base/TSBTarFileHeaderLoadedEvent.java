package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Hands over each file header that TElTarProcessor reads; the header is the processor's and is
 * freed after the call.
 */
public class TSBTarFileHeaderLoadedEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tsbTarFileHeaderLoadedEventCallback(TObject Sender, TElTarFileHeader Header);
	}

	public TSBTarFileHeaderLoadedEvent()
	{
	}

	public TSBTarFileHeaderLoadedEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBTarFileHeaderLoadedEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBTarFileHeaderLoadedEvent(Callback callback)
	{
		super(callback, "tsbTarFileHeaderLoadedEventCallback", new Class[] { TObject.class, TElTarFileHeader.class });
	}

	public final void invoke(TObject Sender, TElTarFileHeader Header)
	{
		invokeObjectFunc(new Object[] { Sender, Header });
	}
}
