package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * A parameterless method of an object, as handed to TElThread.synchronize.
 */
public class TThreadMethod extends FpcBaseProcVarType
{
	public TThreadMethod(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TThreadMethod(TMethod meth)
	{
		super(meth);
	}

	public TThreadMethod()
	{
	}

	public final void invoke()
	{
		invokeObjectFunc(new Object[0]);
	}
}
