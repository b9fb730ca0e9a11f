/*
 * Wraps a handler that is given a hash and returns signature bytes, which invoke passes back to
 * the signer.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Signs Hash elsewhere (a remote signing service or device) and returns the signature.
 */
public final class TSBXMLRemoteSignEvent extends FpcBaseProcVarType
{
	public final byte[] invoke(TObject Sender, byte[] Hash)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Hash;
		// The cast accepts a byte array or null; any other return type throws ClassCastException.
		return (byte[]) invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public byte[] tsbXMLRemoteSignEventCallback(TObject Sender, byte[] Hash);
	}

	public TSBXMLRemoteSignEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXMLRemoteSignEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXMLRemoteSignEvent()
	{
		super();
	}

	public TSBXMLRemoteSignEvent(Callback intf)
	{
		Class[] paramTypes = new Class[2];
		paramTypes[0] = TObject.class;
		paramTypes[1] = byte[].class;
		// The Callback method name must match this string exactly; the binding found is
		// deep-copied into this event's method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXMLRemoteSignEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
