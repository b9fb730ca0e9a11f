package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Receives data decompressed by SBZlib.decompressEx: Size bytes from the start of Buffer, and the
 * Param given to decompressEx. Returning false stops the decompression of the current input.
 */
public class TSBZLibOutputFunc extends FpcBaseProcVarType
{
	public interface Callback
	{
		boolean tsbzLibOutputFuncCallback(byte[] Buffer, int Size, TObject Param);
	}

	public TSBZLibOutputFunc()
	{
	}

	public TSBZLibOutputFunc(TMethod meth)
	{
		super(meth);
	}

	public TSBZLibOutputFunc(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBZLibOutputFunc(Callback callback)
	{
		super(callback, "tsbzLibOutputFuncCallback", new Class[] { byte[].class, int.class, TObject.class });
	}

	public final boolean invoke(byte[] Buffer, int Size, TObject Param)
	{
		return ((Boolean)invokeObjectFunc(new Object[] { Buffer, Size, Param })).booleanValue();
	}
}
