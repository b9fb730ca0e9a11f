package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Receives data from SBBzip2: Size bytes of Buffer from StartIndex, and the Param given to the
 * call. Returning false stops the handing out of the current data.
 */
public class TSBBzip2OutputFunc extends FpcBaseProcVarType
{
	public interface Callback
	{
		boolean tsbBzip2OutputFuncCallback(byte[] Buffer, int StartIndex, int Size, TObject Param);
	}

	public TSBBzip2OutputFunc()
	{
	}

	public TSBBzip2OutputFunc(TMethod meth)
	{
		super(meth);
	}

	public TSBBzip2OutputFunc(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBBzip2OutputFunc(Callback callback)
	{
		super(callback, "tsbBzip2OutputFuncCallback", new Class[] { byte[].class, int.class, int.class, TObject.class });
	}

	public final boolean invoke(byte[] Buffer, int StartIndex, int Size, TObject Param)
	{
		return ((Boolean)invokeObjectFunc(new Object[] { Buffer, StartIndex, Size, Param })).booleanValue();
	}
}
