package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Progress callback of the long-number routines (key generation, modular powers): called with the
 * caller's data, it answers false to stop the operation. Unassigned, the operations just run.
 */
public final class TSBMathProgressFunc extends FpcBaseProcVarType
{
	public final boolean invoke(Object Data)
	{
		return (Boolean) invokeObjectFunc(new Object[] { Data });
	}

	public TSBMathProgressFunc(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBMathProgressFunc(TMethod meth)
	{
		super(meth);
	}

	public TSBMathProgressFunc()
	{
		super();
	}
}
