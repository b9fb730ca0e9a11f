/*
 * Wraps a handler for the read-value event and calls it through invoke. A property is named by
 * URL, namespace and name, with Value, Element and Success objects that the caller keeps.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVPropertyReadValueEvent extends FpcBaseProcVarType {
	public TSBWebDAVPropertyReadValueEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVPropertyReadValueEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVPropertyReadValueEvent() {
	}
	
	public final void invoke(final TObject Sender, final String URL, final String NS, final String Name, final TSBString Value, final TElXMLDOMElement Element, final TSBBoolean Success) {
		super.invokeObjectFunc(new Object[] {Sender, URL, NS, Name, Value, Element, Success});
	}
	
	public TSBWebDAVPropertyReadValueEvent(final TSBWebDAVPropertyReadValueEvent.Callback intf) {
		// The throwaway wrapper binds the callback by the method name and the seven parameter
		// classes listed here. Only its method is kept, deep-copied with this instance's method
		// field as the target.
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVPropertyReadValueEventCallback",
			new Class[] {TObject.class, String.class, String.class, String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVPropertyReadValueEventCallback(final TObject Sender, final String URL, final String NS, final String Name, final TSBString Value, final TElXMLDOMElement Element, final TSBBoolean Success);
	}
}
