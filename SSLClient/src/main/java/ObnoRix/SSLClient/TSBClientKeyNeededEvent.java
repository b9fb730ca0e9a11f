package ObnoRix.SSLClient;

import ObnoRix.Base.TSBString;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the pre-shared key (RFC 4279) that answers the server's identity hint: the handler puts
 * the identity in Identity and returns the key (empty when it has none).
 */
public final class TSBClientKeyNeededEvent extends FpcBaseProcVarType
{
	public final byte[] invoke(TObject Sender, String Hint, TSBString Identity)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Hint;
		args[2] = Identity;
		return (byte[]) invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public byte[] tSBClientKeyNeededEventCallback(TObject Sender, String Hint, TSBString Identity);
	}

	public TSBClientKeyNeededEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBClientKeyNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBClientKeyNeededEvent()
	{
		super();
	}

	public TSBClientKeyNeededEvent(Callback intf)
	{
		super(intf, "tSBClientKeyNeededEventCallback", new Class[] { TObject.class, String.class, TSBString.class });
	}
}
