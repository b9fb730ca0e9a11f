/*
 * Wraps a handler for the extended read-value event and calls it through invoke. It takes the same
 * arguments as the plain read-value event plus a Param object, eight in all.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVPropertyReadExValueEvent extends FpcBaseProcVarType {
	public TSBWebDAVPropertyReadExValueEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVPropertyReadExValueEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVPropertyReadExValueEvent() {
	}
	
	public final void invoke(final TObject Sender, final String URL, final String NS, final String Name, final TSBString Value, final TElXMLDOMElement Element, final TObject Param, final TSBBoolean Success) {
		// Param sits between Element and Success. The order in this array, the Class list in the
		// Callback constructor and the Callback signature must all agree, since the binding is
		// made by that list.
		super.invokeObjectFunc(new Object[] {Sender, URL, NS, Name, Value, Element, Param, Success});
	}
	
	public TSBWebDAVPropertyReadExValueEvent(final TSBWebDAVPropertyReadExValueEvent.Callback intf) {
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVPropertyReadExValueEventCallback",
			new Class[] {TObject.class, String.class, String.class, String.class, TSBString.class, TElXMLDOMElement.class, TObject.class, TSBBoolean.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVPropertyReadExValueEventCallback(final TObject Sender, final String URL, final String NS, final String Name, final TSBString Value, final TElXMLDOMElement Element, final TObject Param, final TSBBoolean Success);
	}
}
