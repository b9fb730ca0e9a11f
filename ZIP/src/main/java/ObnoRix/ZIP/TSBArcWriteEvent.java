/*
 * Binds a handler method by name and argument types, then calls it with a sender and a slice of
 * output bytes.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Receives the data a processing unit puts out.
 */
public final class TSBArcWriteEvent extends FpcBaseProcVarType {
	public TSBArcWriteEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBArcWriteEvent() {
	}

	/**
	 * The four values go to invokeObjectFunc as one array, in this fixed order.
	 */
	public final void invoke(TObject Sender, byte[] Buffer, int Index, int Size) {
		invokeObjectFunc(new Object[] { Sender, Buffer, Index, Size });
	}
}
