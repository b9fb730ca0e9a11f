/*
 * Wraps a boolean callback that receives a sender and an integer percentage, so it can be stored
 * and called as a value. It can be built from a Callback implementation, from an instance with a
 * method name and argument types, or from a TMethod. invoke forwards both arguments through
 * invokeObjectFunc and unboxes the Boolean result.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPDFProgressEvent extends FpcBaseProcVarType
{

	public interface Callback
	{
		boolean tsbpdfProgressEventCallback(TObject param0, int param1);
	}

	public TSBPDFProgressEvent(Callback callback)
	{
		super(callback, "tsbpdfProgressEventCallback",	new Class[] {TObject.class, int.class});
	}

	public TSBPDFProgressEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBPDFProgressEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBPDFProgressEvent()
	{
		super();
	}

	public final boolean invoke(
		TObject Sender, 
		int Percent)
	{
		boolean result;
		// Percent is boxed as an Integer to fit the Object array handed to invokeObjectFunc.
		result =((Boolean)invokeObjectFunc(new Object[]{Sender, (Integer)Percent})).booleanValue();
		return result;
	}
}
