/*
 * Adapts a handler for the Tar extraction make-directory event. invoke passes the sender and the
 * TElTarArchiveDirectoryEntry concerned to whichever target a constructor bound, and returns
 * nothing.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarExtractionMakeDirectoryEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbTarExtractionMakeDirectoryEventCallback(TObject Sender, TElTarArchiveDirectoryEntry Entry);
	}

	public TSBTarExtractionMakeDirectoryEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarExtractionMakeDirectoryEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarExtractionMakeDirectoryEvent() {
	}

	public final void invoke(TObject Sender, TElTarArchiveDirectoryEntry Entry) {
		invokeObjectFunc(new Object[]{Sender, Entry});
	}

	public TSBTarExtractionMakeDirectoryEvent(Callback callback) {
		// The parameter classes are TObject and then TElTarArchiveDirectoryEntry, in that order,
		// matching both the Callback method and the array built in invoke.
		super(callback, "tsbTarExtractionMakeDirectoryEventCallback", new Class[]{TObject.class, TElTarArchiveDirectoryEntry.class});
	}
}
