/*
 * Passes received application data to the owner's handler by packing the sender and the buffer
 * into an array for invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Hands on application data received (and decrypted) from the peer.
 */
public final class TSBDataEvent extends FpcBaseProcVarType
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
		public void tSBDataEventCallback(TObject Sender, byte[] Buffer);
	}

	public TSBDataEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBDataEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDataEvent()
	{
		super();
	}

	/**
	 * byte[].class matches the Buffer parameter of the Callback method; the name and types must
	 * agree with the interface for binding.
	 */
	public TSBDataEvent(Callback intf)
	{
		super(intf, "tSBDataEventCallback", new Class[] { TObject.class, byte[].class });
	}
}
