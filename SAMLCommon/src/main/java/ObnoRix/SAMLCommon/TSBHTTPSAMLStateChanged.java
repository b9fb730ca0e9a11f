/*
 * Method-pointer type for a state-change callback carrying a short state. It binds from an object
 * and method name, a TMethod, or a Callback implementation; invoke boxes the state into the
 * argument array.
 */
package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPSAMLStateChanged extends FpcBaseProcVarType
{
	public TSBHTTPSAMLStateChanged(final Object inst, final String methname, final Class[] parameterTypes)
	{
		super(inst, methname, parameterTypes);
	}

	public TSBHTTPSAMLStateChanged(final TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPSAMLStateChanged()
	{
	}

	public final void invoke(final TObject Sender, final short State)
	{
		invokeObjectFunc(new Object[] {Sender, State});
	}

	public TSBHTTPSAMLStateChanged(final Callback intf)
	{
		// short.class names the primitive parameter, so binding needs the callback to take a
		// primitive short.
		super(intf, "tsbhttpsamlStateChangedCallback", new Class[] {TObject.class, short.class});
	}

	public interface Callback
	{
		void tsbhttpsamlStateChangedCallback(final TObject Sender, final short State);
	}
}
