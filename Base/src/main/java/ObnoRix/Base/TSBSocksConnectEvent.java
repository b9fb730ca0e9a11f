/*
 * Binds a handler by object, method name and parameter classes or by TMethod; invoke forwards the
 * sender, destination host and port, and the Allow holder.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks whether a SOCKS client may connect to the destination it asked for.
 */
public final class TSBSocksConnectEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, String DestHost, int DestPort, TSBBoolean Allow)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = DestHost;
		// DestPort is boxed to an Integer in the argument array.
		args[2] = DestPort;
		args[3] = Allow;
		invokeObjectFunc(args);
	}

	public TSBSocksConnectEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBSocksConnectEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBSocksConnectEvent()
	{
		super();
	}
}
