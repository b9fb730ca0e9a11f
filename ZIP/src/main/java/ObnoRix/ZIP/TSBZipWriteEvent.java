package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Receives the data a ZIP entity writes; UserData is the value the entity was given.
 */
public final class TSBZipWriteEvent extends FpcBaseProcVarType {
	public TSBZipWriteEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipWriteEvent() {
	}

	public final void invoke(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
		invokeObjectFunc(new Object[] { Sender, UserData, Buffer, Index, Size });
	}
}
