/*
 * Wraps an error-notification handler that takes a sender, an error code, a description, a
 * criticality flag and a disposition modifier. The handler is bound from an object and method
 * name, a TMethod or a Callback, and invoke passes the five arguments to it as one object array.
 */
package ObnoRix.EDI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSBASErrorNotifyEvent extends FpcBaseProcVarType
{
	
	public TSBASErrorNotifyEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst,methodName,argTypes);
	}
	
	public TSBASErrorNotifyEvent(TMethod meth)
	{
		super(meth);
	}
	
	public TSBASErrorNotifyEvent()
	{
	}
	
	public final void invoke(TObject Sender, int ErrorCode, String Description, boolean Critical, TSBASDispositionModifier Modifier)
	{
		// The array order matches the parameter types declared for Callback.
		invokeObjectFunc(new Object[] {Sender, ErrorCode, Description, Critical, Modifier});
	}
	public TSBASErrorNotifyEvent(Callback intf)
	{
		// The method name string and the type array must match the Callback method's signature.
		super(intf,"tsbasErrorNotifyEventCallback", new Class[] {TObject.class, int.class, String.class, boolean.class, TSBASDispositionModifier.class});
	}
	
	public static interface Callback
	{
		public void tsbasErrorNotifyEventCallback(TObject Sender, int ErrorCode, String Description, boolean Critical, TSBASDispositionModifier Modifier);
	}
}
