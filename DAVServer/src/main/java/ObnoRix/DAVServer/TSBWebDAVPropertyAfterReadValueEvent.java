/*
 * Wraps a handler for the after-read-value event and calls it through invoke. A property is given
 * by URL, namespace and name, together with its Value and XML Element. Unlike the read-value
 * events, it carries no Success object.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBString;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVPropertyAfterReadValueEvent extends FpcBaseProcVarType {
	public TSBWebDAVPropertyAfterReadValueEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVPropertyAfterReadValueEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVPropertyAfterReadValueEvent() {
	}
	
	public final void invoke(final TObject Sender, final String URL, final String NS, final String Name, final TSBString Value, final TElXMLDOMElement Element) {
		// Value and Element are the caller's own objects. Any change the handler makes to their
		// state is seen by the caller when it continues with them.
		super.invokeObjectFunc(new Object[] {Sender, URL, NS, Name, Value, Element});
	}
	
	public TSBWebDAVPropertyAfterReadValueEvent(final TSBWebDAVPropertyAfterReadValueEvent.Callback intf) {
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVPropertyAfterReadValueEventCallback",
			new Class[] {TObject.class, String.class, String.class, String.class, TSBString.class, TElXMLDOMElement.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVPropertyAfterReadValueEventCallback(final TObject Sender, final String URL, final String NS, final String Name, final TSBString Value, final TElXMLDOMElement Element);
	}
}
