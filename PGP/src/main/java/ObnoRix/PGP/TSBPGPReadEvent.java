package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Asks for up to MaxSize bytes: the handler puts them in Buffer[0], their count in Written[0], and sets Last at the end of the data. */
public class TSBPGPReadEvent extends FpcBaseProcVarType {
	public final void invoke(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
		invokeObjectFunc(new Object[] { Sender, UserData, Buffer, MaxSize, Written, Last });
	}

	public static interface Callback {
		public void tsbpgpReadEventCallback(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last);
	}

	public TSBPGPReadEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBPGPReadEvent(TMethod meth) {
		super(meth);
	}

	public TSBPGPReadEvent() {
		super();
	}

	public TSBPGPReadEvent(Callback intf) {
		super(intf, "tsbpgpReadEventCallback", new Class[] { TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class });
	}
}
