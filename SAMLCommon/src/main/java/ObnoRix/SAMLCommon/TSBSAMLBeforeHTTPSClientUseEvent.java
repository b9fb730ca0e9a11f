/*
 * Method-pointer type for a callback given an HTTPS client object before it is used. It binds from
 * an object and method name, a TMethod, or a Callback implementation matched by name against two
 * TObject parameters. invoke forwards the sender and client in that order.
 */
package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLBeforeHTTPSClientUseEvent extends FpcBaseProcVarType
{
	public TSBSAMLBeforeHTTPSClientUseEvent(final Object inst, final String methname, final Class[] parameterTypes)
	{
		super(inst, methname, parameterTypes);
	}

	public TSBSAMLBeforeHTTPSClientUseEvent(final TMethod meth)
	{
		super(meth);
	}

	public TSBSAMLBeforeHTTPSClientUseEvent()
	{
	}

	public final void invoke(final TObject Sender, final TObject HTTPSClient)
	{
		invokeObjectFunc(new Object[] {Sender, HTTPSClient});
	}

	public TSBSAMLBeforeHTTPSClientUseEvent(final Callback intf)
	{
		super(intf, "tsbsamlBeforeHTTPSClientUseEventCallback", new Class[] {TObject.class, TObject.class});
	}

	public interface Callback
	{
		void tsbsamlBeforeHTTPSClientUseEventCallback(final TObject Sender, final TObject HTTPSClient);
	}
}
