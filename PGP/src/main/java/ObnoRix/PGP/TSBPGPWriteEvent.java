/*
 * A write-event handler type built on FpcBaseProcVarType: invoke packs its five arguments into an
 * object array for invokeObjectFunc, and the constructors pass the superclass a target object with
 * a method name and parameter types, a TMethod, nothing, or a Callback.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Hands on Size bytes of Buffer from Index. */
public class TSBPGPWriteEvent extends FpcBaseProcVarType {
	public final void invoke(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
		// The array literal boxes Index and Size as Integer and keeps the same argument order as
		// Callback's method.
		invokeObjectFunc(new Object[] { Sender, UserData, Buffer, Index, Size });
	}

	public static interface Callback {
		public void tsbpgpWriteEventCallback(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size);
	}

	public TSBPGPWriteEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBPGPWriteEvent(TMethod meth) {
		super(meth);
	}

	public TSBPGPWriteEvent() {
		super();
	}

	public TSBPGPWriteEvent(Callback intf) {
		// The name and parameter types passed here are those of Callback.tsbpgpWriteEventCallback,
		// in declaration order.
		super(intf, "tsbpgpWriteEventCallback", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class });
	}
}
