/*
 * Wraps a handler for the calendar check event and calls it through invoke. It has the same shape
 * as the address-book check, with a plain String URL and a Success object.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVCheckIfCalendarEvent extends FpcBaseProcVarType {
	public TSBWebDAVCheckIfCalendarEvent(final Object inst, final String methodName, final Class[] methodTypes) {
		super(inst, methodName, methodTypes);
	}
	
	public TSBWebDAVCheckIfCalendarEvent(final TMethod meth) {
		super(meth);
	}
	
	public TSBWebDAVCheckIfCalendarEvent() {
	}
	
	/**
	 * Arguments travel as an Object array in declared order. Success is the caller's own object,
	 * so anything the handler stores there reaches the caller.
	 */
	public final void invoke(final TObject Sender, final String URL, final TSBBoolean Success) {
		super.invokeObjectFunc(new Object[] {Sender, URL, Success});
	}
	
	public TSBWebDAVCheckIfCalendarEvent(final TSBWebDAVCheckIfCalendarEvent.Callback intf) {
		new FpcBaseProcVarType(
			intf,
			"tsbWebDAVCheckIfCalendarEventCallback",
			new Class[] {TObject.class, String.class, TSBBoolean.class}
		).method.fpcDeepCopy(method);
	}
	
	public interface Callback {
		void tsbWebDAVCheckIfCalendarEventCallback(final TObject Sender, final String URL, final TSBBoolean Success);
	}
}
