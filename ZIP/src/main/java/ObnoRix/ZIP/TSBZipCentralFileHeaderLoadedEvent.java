/*
 * Binds a handler method by name and argument types, then calls it with the sender and the central
 * file header just read.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Tells that a central file header was read.
 */
public final class TSBZipCentralFileHeaderLoadedEvent extends FpcBaseProcVarType {
	public TSBZipCentralFileHeaderLoadedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipCentralFileHeaderLoadedEvent() {
	}

	/**
	 * Both arguments are packed into one array, in this order.
	 */
	public final void invoke(TObject Sender, TElZipCentralFileHeader Header) {
		invokeObjectFunc(new Object[] { Sender, Header });
	}
}
