package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Gives SBLzma.compress its input: reads up to Size bytes into Buffer from Index and returns how
 * many it read, 0 at the end of the input.
 */
public class TSBLzmaInputFunc extends FpcBaseProcVarType
{
	public interface Callback
	{
		int tsbLzmaInputFuncCallback(byte[] Buffer, int Index, int Size);
	}

	public TSBLzmaInputFunc()
	{
	}

	public TSBLzmaInputFunc(TMethod meth)
	{
		super(meth);
	}

	public TSBLzmaInputFunc(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBLzmaInputFunc(Callback callback)
	{
		super(callback, "tsbLzmaInputFuncCallback", new Class[] { byte[].class, int.class, int.class });
	}

	public final int invoke(byte[] Buffer, int Index, int Size)
	{
		return ((Integer)invokeObjectFunc(new Object[] { Buffer, Index, Size })).intValue();
	}
}
