/*
 * Wraps a handler that decides the indentation placed before an element while a tree is written.
 * The caller reads the answer from the one-element Indent array after invoke returns.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the text (white space) to put before Element, Level elements deep below the element being written, Path naming its ancestors; the handler sets Indent[0].
 */
public final class TSBXMLFormatElementEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElXMLDOMElement Element, int Level, String Path, String[] Indent)
	{
		Object[] args = new Object[5];
		args[0] = Sender;
		args[1] = Element;
		// Level is boxed to an Integer; the paramTypes below use Integer.TYPE so that it still
		// binds to the int parameter.
		args[2] = Level;
		args[3] = Path;
		// The array reference itself goes into args, so a value the handler stores in Indent[0] is
		// visible to the caller.
		args[4] = Indent;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbXMLFormatElementEventCallback(TObject Sender, TElXMLDOMElement Element, int Level, String Path, String[] Indent);
	}

	public TSBXMLFormatElementEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXMLFormatElementEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXMLFormatElementEvent()
	{
		super();
	}

	public TSBXMLFormatElementEvent(Callback intf)
	{
		Class[] paramTypes = new Class[5];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElXMLDOMElement.class;
		paramTypes[2] = Integer.TYPE;
		paramTypes[3] = String.class;
		paramTypes[4] = String[].class;
		// The lookup uses this exact name and all five types in order, then the binding is
		// deep-copied into this.method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXMLFormatElementEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
