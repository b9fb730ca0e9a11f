package ObnoRix.SSLCommon;

import ObnoRix.Base.TSBInteger;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks the owner for up to MaxSize bytes from the peer, put at the start of Buffer; Written gets the
 * count (0 when none is there yet).
 */
public final class TSBReceiveEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = Buffer;
		args[2] = MaxSize;
		args[3] = Written;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBReceiveEventCallback(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written);
	}

	public TSBReceiveEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBReceiveEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBReceiveEvent()
	{
		super();
	}

	public TSBReceiveEvent(Callback intf)
	{
		super(intf, "tSBReceiveEventCallback", new Class[] { TObject.class, byte[].class, Integer.TYPE, TSBInteger.class });
	}
}
