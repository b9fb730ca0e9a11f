package ObnoRix.XML;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Handler of an XPath function that XPath itself doesn't know: it gets the function name and
 * puts the node list of the result in List[0] (left null, the function is unknown).
 */
public class TSBXPathCustomFunctionEvent extends FpcBaseProcVarType
{
	public TSBXPathCustomFunctionEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBXPathCustomFunctionEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXPathCustomFunctionEvent()
	{
	}

	public final void invoke(TObject Sender, String FunctionName, ArrayList[] List)
	{
		invokeObjectFunc(new Object[] { Sender, FunctionName, List });
	}
}
