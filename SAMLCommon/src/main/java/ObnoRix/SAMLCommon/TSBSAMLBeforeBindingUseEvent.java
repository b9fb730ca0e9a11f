/*
 * Method-pointer type for a callback given a SAML binding before it is used. It binds from an
 * object and method name, a TMethod, or a Callback implementation matched by name against a
 * two-type list. invoke forwards the sender and binding in that order.
 */
package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLBeforeBindingUseEvent extends FpcBaseProcVarType
{
	public TSBSAMLBeforeBindingUseEvent(final Object inst, final String methname, final Class[] parameterTypes)
	{
		super(inst, methname, parameterTypes);
	}

	public TSBSAMLBeforeBindingUseEvent(final TMethod meth)
	{
		super(meth);
	}

	public TSBSAMLBeforeBindingUseEvent()
	{
	}

	public final void invoke(final TObject Sender, final TElSAMLBinding Binding)
	{
		invokeObjectFunc(new Object[] {Sender, Binding});
	}

	public TSBSAMLBeforeBindingUseEvent(final Callback intf)
	{
		super(intf, "tsbsamlBeforeBindingUseEventCallback", new Class[] {TObject.class, TElSAMLBinding.class});
	}

	public interface Callback
	{
		void tsbsamlBeforeBindingUseEventCallback(final TObject Sender, final TElSAMLBinding Binding);
	}
}
