/*
 * Wraps a boolean callback on a TElPDFObject so it can be stored and called as a value. It can be
 * built from a Callback implementation, from an instance with a method name and argument types, or
 * from a TMethod. invoke passes the object through invokeObjectFunc and unboxes the Boolean
 * result.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBPDFCallbackFunc extends FpcBaseProcVarType
{

	public interface Callback
	{
		boolean tsbpdfCallbackFuncCallback(TElPDFObject param0);
	}

	public TSBPDFCallbackFunc(Callback callback)
	{
		super(callback, "tsbpdfCallbackFuncCallback",	new Class[] {TElPDFObject.class });
	}

	public TSBPDFCallbackFunc(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBPDFCallbackFunc(TMethod meth)
	{
		super(meth);
	}

	public TSBPDFCallbackFunc()
	{
		super();
	}

	public final boolean invoke(
		TElPDFObject Obj)
	{
		boolean result;
		result =((Boolean)invokeObjectFunc(new Object[]{Obj})).booleanValue();
		return result;
	}
}
