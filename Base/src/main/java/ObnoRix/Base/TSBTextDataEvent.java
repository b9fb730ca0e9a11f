/*
 * Binds a handler by object, method name and parameter classes, by TMethod or through the Callback
 * interface; invoke passes it Sender and the byte array.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Hands text data (as bytes) from Sender to the handler. */
public class TSBTextDataEvent extends FpcBaseProcVarType {
	public final void invoke(TObject Sender, byte[] Data) {
		invokeObjectFunc(new Object[] { Sender, Data });
	}

	public static interface Callback {
		public void tsbTextDataEventCallback(TObject Sender, byte[] Data);
	}

	public TSBTextDataEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBTextDataEvent(TMethod meth) {
		super(meth);
	}

	public TSBTextDataEvent() {
		super();
	}

	public TSBTextDataEvent(Callback intf) {
		// The name string and the class list mirror tsbTextDataEventCallback and must be changed
		// together with it.
		super(intf, "tsbTextDataEventCallback", new Class[] { TObject.class, byte[].class });
	}
}
