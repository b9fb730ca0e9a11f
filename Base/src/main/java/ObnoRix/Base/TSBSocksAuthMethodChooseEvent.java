package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks which authentication method a SOCKS 5 client is to use, out of the methods it offered
 * (0 none, 1 user name and password); setting Cancel refuses the client.
 */
public final class TSBSocksAuthMethodChooseEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, int[] AuthMethods, int[] AuthMethod, TSBBoolean Cancel)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = AuthMethods;
		args[2] = AuthMethod;
		args[3] = Cancel;
		invokeObjectFunc(args);
	}

	public TSBSocksAuthMethodChooseEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBSocksAuthMethodChooseEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBSocksAuthMethodChooseEvent()
	{
		super();
	}
}
