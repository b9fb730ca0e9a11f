/*
 * Asks the owner's handler whether to allow a renegotiation the peer requested, packing the sender
 * and the DenyRenegotiation object into an array for invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Fired when the peer asks to renegotiate; DenyRenegotiation is set to true to refuse.
 */
public final class TSBRenegotiationRequestEvent extends FpcBaseProcVarType
{
	/**
	 * The refusal comes back through DenyRenegotiation, an object the handler changes, not through
	 * a return value.
	 */
	public final void invoke(TObject Sender, TSBBoolean DenyRenegotiation)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = DenyRenegotiation;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBRenegotiationRequestEventCallback(TObject Sender, TSBBoolean DenyRenegotiation);
	}

	public TSBRenegotiationRequestEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBRenegotiationRequestEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBRenegotiationRequestEvent()
	{
		super();
	}

	/**
	 * The name and classes must match the Callback method for binding.
	 */
	public TSBRenegotiationRequestEvent(Callback intf)
	{
		super(intf, "tSBRenegotiationRequestEventCallback", new Class[] { TObject.class, TSBBoolean.class });
	}
}
