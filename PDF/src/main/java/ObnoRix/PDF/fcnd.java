/*
 * Wraps a boolean callback that takes a single byte and calls it through invokeObjectFunc.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

final class fcnd extends FpcBaseProcVarType
{

	public fcnd()
	{
		super();
	}

	public fcnd(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public fcnd(TMethod meth)
	{
		super(meth);
	}

	public final boolean invoke(
		byte value)
	{
		boolean result;
		// The byte is masked to 0..255 and narrowed back, so the Byte passed on has the same bits
		// as the input: -1 becomes 255 and then -1 again.
		short unsignedValue = (short)(value & 0xFF);
		result =((Boolean)invokeObjectFunc(new Object[]{(Byte)(byte)(unsignedValue & 0xFF)})).booleanValue();
		return result;
	}
}
