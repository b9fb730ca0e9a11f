/*
 * Wraps a handler for the before-write-value event and calls it through invoke. It passes the
 * property's URL, namespace and name, a Value object and a Success object.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVPropertyBeforeWriteValueEvent extends FpcBaseProcVarType {
	public TSBWebDAVPropertyBeforeWriteValueEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVPropertyBeforeWriteValueEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVPropertyBeforeWriteValueEvent() {
	}
	
	public final void invoke(final TObject Sender, final String URL, final String NS, final String Name, final TSBString Value, final TSBBoolean Success) {
		// Value and Success are the caller's own objects. After the call, the caller can read
		// whatever the handler left in them, such as a replaced value or the outcome flag.
		super.invokeObjectFunc(new Object[] {Sender, URL, NS, Name, Value, Success});
	}
	
	public TSBWebDAVPropertyBeforeWriteValueEvent(final TSBWebDAVPropertyBeforeWriteValueEvent.Callback intf) {
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVPropertyBeforeWriteValueEventCallback",
			new Class[] {TObject.class, String.class, String.class, String.class, TSBString.class, TSBBoolean.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVPropertyBeforeWriteValueEventCallback(final TObject Sender, final String URL, final String NS, final String Name, final TSBString Value, final TSBBoolean Success);
	}
}
