/*
 * Wraps the handler that supplies the raw public key of the client: invoke passes the sender alone
 * and casts what the base's invokeObjectFunc returns to TElPublicKeyMaterial.
 */
package ObnoRix.SSLClient;

import ObnoRix.Base.TElPublicKeyMaterial;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the raw public key (RFC 7250) that authenticates the client; the handler returns it.
 */
public final class TSBRawPublicKeyNeededEvent extends FpcBaseProcVarType
{
	public final TElPublicKeyMaterial invoke(TObject Sender)
	{
		Object[] args = new Object[1];
		args[0] = Sender;
		// A result of any other type fails here with ClassCastException, while null passes the
		// cast unchanged.
		return (TElPublicKeyMaterial) invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public TElPublicKeyMaterial tSBRawPublicKeyNeededEventCallback(TObject Sender);
	}

	public TSBRawPublicKeyNeededEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBRawPublicKeyNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBRawPublicKeyNeededEvent()
	{
		super();
	}

	public TSBRawPublicKeyNeededEvent(Callback intf)
	{
		super(intf, "tSBRawPublicKeyNeededEventCallback", new Class[] { TObject.class });
	}
}
