package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks the owner to send Buffer to the peer (the transport of a TLS client or server).
 */
public final class TSBSendEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, byte[] Buffer)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Buffer;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBSendEventCallback(TObject Sender, byte[] Buffer);
	}

	public TSBSendEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBSendEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBSendEvent()
	{
		super();
	}

	public TSBSendEvent(Callback intf)
	{
		super(intf, "tSBSendEventCallback", new Class[] { TObject.class, byte[].class });
	}
}
