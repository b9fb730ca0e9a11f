/*
 * Binds a handler method by name and argument types, then calls it with the sender and the entry
 * whose compression ended.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Tells that an entry has been compressed.
 */
public final class TSBZipCompressionFinishedEvent extends FpcBaseProcVarType {
	public TSBZipCompressionFinishedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipCompressionFinishedEvent() {
	}

	/**
	 * Sender and Entry go to invokeObjectFunc as a two-element array, in this order.
	 */
	public final void invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry) {
		invokeObjectFunc(new Object[] { Sender, Entry });
	}
}
