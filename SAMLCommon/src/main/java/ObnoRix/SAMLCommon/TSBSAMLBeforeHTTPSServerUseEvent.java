/*
 * Method-pointer type for a callback given an HTTPS server object before it is used. It binds from
 * an object and method name, a TMethod, or a Callback implementation matched by name against two
 * TObject parameters. invoke forwards the sender and server in that order.
 */
package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLBeforeHTTPSServerUseEvent extends FpcBaseProcVarType
{
	public TSBSAMLBeforeHTTPSServerUseEvent(final Object inst, final String methname, final Class[] parameterTypes)
	{
		super(inst, methname, parameterTypes);
	}

	public TSBSAMLBeforeHTTPSServerUseEvent(final TMethod meth)
	{
		super(meth);
	}

	public TSBSAMLBeforeHTTPSServerUseEvent()
	{
	}

	public final void invoke(final TObject Sender, final TObject HTTPSServer)
	{
		invokeObjectFunc(new Object[] {Sender, HTTPSServer});
	}

	public TSBSAMLBeforeHTTPSServerUseEvent(final Callback intf)
	{
		super(intf, "tsbsamlBeforeHTTPSServerUseEventCallback", new Class[] {TObject.class, TObject.class});
	}

	public interface Callback
	{
		void tsbsamlBeforeHTTPSServerUseEventCallback(final TObject Sender, final TObject HTTPSServer);
	}
}
