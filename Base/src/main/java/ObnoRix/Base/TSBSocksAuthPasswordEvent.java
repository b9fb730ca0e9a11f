/*
 * Binds a handler by object, method name and parameter classes or by TMethod; invoke forwards the
 * sender, the credentials and the Accept holder in that order.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks whether the user name and password a SOCKS client sent are accepted.
 */
public final class TSBSocksAuthPasswordEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, String Username, String Password, TSBBoolean Accept)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = Username;
		args[2] = Password;
		// Accept is a holder, so the handler's decision reaches the caller through it.
		args[3] = Accept;
		invokeObjectFunc(args);
	}

	public TSBSocksAuthPasswordEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBSocksAuthPasswordEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBSocksAuthPasswordEvent()
	{
		super();
	}
}
