/*
 * Wraps the output sink of the compressor, bound as a Callback implementation, a named method or a
 * TMethod; invoke forwards Buffer, Index and Size and returns nothing.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Receives data from SBLzma: Size bytes of Buffer from Index.
 */
public class TSBLzmaOutputFunc extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tsbLzmaOutputFuncCallback(byte[] Buffer, int Index, int Size);
	}

	public TSBLzmaOutputFunc()
	{
	}

	public TSBLzmaOutputFunc(TMethod meth)
	{
		super(meth);
	}

	public TSBLzmaOutputFunc(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBLzmaOutputFunc(Callback callback)
	{
		// The name string and the class list mirror tsbLzmaOutputFuncCallback and must be changed
		// together with it.
		super(callback, "tsbLzmaOutputFuncCallback", new Class[] { byte[].class, int.class, int.class });
	}

	public final void invoke(byte[] Buffer, int Index, int Size)
	{
		invokeObjectFunc(new Object[] { Buffer, Index, Size });
	}
}
