/*
 * Wraps a handler that gets an element's text in a one-element array, together with its depth, its
 * path and the text kind. The caller reads Text[0] back after invoke.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Lets the handler lay out the text of an element (TextType 0 plain text, 1 base64 data) before it is added; Text[0] may be changed.
 */
public final class TSBXMLFormatTextEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElXMLDOMElement Element, int Level, String Path, String[] Text, short TextType)
	{
		Object[] args = new Object[6];
		args[0] = Sender;
		args[1] = Element;
		args[2] = Level;
		args[3] = Path;
		// Text is passed as the array itself, so the handler's change to Text[0] reaches the
		// caller.
		args[4] = Text;
		// TextType is boxed to a Short, which pairs with Short.TYPE in the bound parameter types.
		args[5] = TextType;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbXMLFormatTextEventCallback(TObject Sender, TElXMLDOMElement Element, int Level, String Path, String[] Text, short TextType);
	}

	public TSBXMLFormatTextEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXMLFormatTextEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXMLFormatTextEvent()
	{
		super();
	}

	public TSBXMLFormatTextEvent(Callback intf)
	{
		Class[] paramTypes = new Class[6];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElXMLDOMElement.class;
		paramTypes[2] = Integer.TYPE;
		paramTypes[3] = String.class;
		paramTypes[4] = String[].class;
		paramTypes[5] = Short.TYPE;
		// Bound by this exact name and the six types in order, then deep-copied into this event's
		// method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXMLFormatTextEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
