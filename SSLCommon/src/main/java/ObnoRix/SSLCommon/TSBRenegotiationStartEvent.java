package ObnoRix.SSLCommon;

import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Fired when a renegotiation starts; Safe tells whether the peer supports secure renegotiation (RFC
 * 5746), and Allow is set to false to refuse it.
 */
public final class TSBRenegotiationStartEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, boolean Safe, TSBBoolean Allow)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Safe;
		args[2] = Allow;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBRenegotiationStartEventCallback(TObject Sender, boolean Safe, TSBBoolean Allow);
	}

	public TSBRenegotiationStartEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBRenegotiationStartEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBRenegotiationStartEvent()
	{
		super();
	}

	public TSBRenegotiationStartEvent(Callback intf)
	{
		super(intf, "tSBRenegotiationStartEventCallback", new Class[] { TObject.class, Boolean.TYPE, TSBBoolean.class });
	}
}
