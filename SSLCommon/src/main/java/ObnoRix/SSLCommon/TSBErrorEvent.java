/*
 * Reports an error to the owner's handler, packing the sender, the code and the fatal and remote
 * flags into a four-element array.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Reports an error: its code, whether it is fatal, and whether the peer reported it (an alert).
 */
public final class TSBErrorEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = ErrorCode;
		args[2] = Fatal;
		args[3] = Remote;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBErrorEventCallback(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote);
	}

	public TSBErrorEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBErrorEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBErrorEvent()
	{
		super();
	}

	public TSBErrorEvent(Callback intf)
	{
		// Integer.TYPE and Boolean.TYPE name the primitive int and boolean parameters, while
		// invoke passes them boxed as Integer and Boolean in the array.
		super(intf, "tSBErrorEventCallback", new Class[] { TObject.class, Integer.TYPE, Boolean.TYPE, Boolean.TYPE });
	}
}
