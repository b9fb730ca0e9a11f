/*
 * Wraps a handler for the address-book check event, taking the sender, the URL as a plain String
 * and a Success object, and calls it through invoke.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVCheckIfAddressBookEvent extends FpcBaseProcVarType {
	public TSBWebDAVCheckIfAddressBookEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVCheckIfAddressBookEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVCheckIfAddressBookEvent() {
	}
	
	public final void invoke(final TObject Sender, final String URL, final TSBBoolean Success) {
		super.invokeObjectFunc(new Object[] {Sender, URL, Success});
	}
	
	public TSBWebDAVCheckIfAddressBookEvent(final TSBWebDAVCheckIfAddressBookEvent.Callback intf) {
		// The binding goes by this string name and the class list. Renaming the Callback method or
		// changing its parameters therefore requires updating both here as well.
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVCheckIfAddressBookEventCallback",
			new Class[] {TObject.class, String.class, TSBBoolean.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVCheckIfAddressBookEventCallback(final TObject Sender, final String URL, final TSBBoolean Success);
	}
}
