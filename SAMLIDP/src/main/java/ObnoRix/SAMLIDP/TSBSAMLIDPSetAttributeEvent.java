/*
 * Wraps an attribute store handler as a callable event object. The handler receives a sender, an
 * ID, a format and the attribute to store, and it answers through a boolean holder. It can be
 * bound through a target and method name, a TMethod, or a Callback implementation.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.SAMLCommon.TElSAMLAttributeElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

//!*  Event for setting an attribute; the handler reports the outcome in Res.
public final class TSBSAMLIDPSetAttributeEvent extends FpcBaseProcVarType 
{
	public TSBSAMLIDPSetAttributeEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
	public TSBSAMLIDPSetAttributeEvent(TMethod meth) { super(meth); }
	public TSBSAMLIDPSetAttributeEvent() { }
	/**
	 * invoke itself returns nothing, so the outcome is visible to the caller only through the
	 * TSBBoolean object passed as Res; ID and Format cannot carry anything back.
	 */
	public void invoke(TObject Sender, String ID, String Format, TElSAMLAttributeElement Attribute, TSBBoolean Res) 
	{
		Object[] args = new Object[5];
		args[0] = Sender;
		args[1] = ID;
		args[2] = Format;
		args[3] = Attribute;
		args[4] = Res;
		this.invokeObjectFunc(args);
	}

	public interface Callback 
	{
		void tsbsamlidpSetAttributeEventCallback(TObject Sender, String ID, String Format, TElSAMLAttributeElement Attribute, TSBBoolean Res);
	}

	public TSBSAMLIDPSetAttributeEvent(Callback callback) 
	{
		// The base class finds the handler by this name and class list, so the string and the five
		// classes must track the Callback method signature.
		super(callback, "tsbsamlidpSetAttributeEventCallback", new Class[] { TObject.class, String.class, String.class, TElSAMLAttributeElement.class, TSBBoolean.class });
	}

}
