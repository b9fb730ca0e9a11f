/*
 * Wraps an attribute lookup handler as a callable event object. The handler receives a sender, an
 * ID, a format, the requested attribute and a result element, and it can be bound through a target
 * and method name, a TMethod, or a Callback implementation.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.SAMLCommon.TElSAMLAttributeElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

//!*  Event for getting an attribute; the handler fills in Res.
public final class TSBSAMLIDPGetAttributeEvent extends FpcBaseProcVarType 
{
	public TSBSAMLIDPGetAttributeEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
	public TSBSAMLIDPGetAttributeEvent(TMethod meth) { super(meth); }
	public TSBSAMLIDPGetAttributeEvent() { }
	/**
	 * All five values go into one array in Callback order. ID and Format are plain Java strings,
	 * so a handler can pass results back only by changing the Attribute or Res objects.
	 */
	public void invoke(TObject Sender, String ID, String Format, TElSAMLAttributeElement Attribute, TElSAMLAttributeElement Res) 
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
		void tsbsamlidpGetAttributeEventCallback(TObject Sender, String ID, String Format, TElSAMLAttributeElement Attribute, TElSAMLAttributeElement Res);
	}

	public TSBSAMLIDPGetAttributeEvent(Callback callback) 
	{
		// The name and the five parameter classes must match the Callback method exactly, because
		// the base class resolves the handler from them.
		super(callback, "tsbsamlidpGetAttributeEventCallback", new Class[] { TObject.class, String.class, String.class, TElSAMLAttributeElement.class, TElSAMLAttributeElement.class });
	}

}
