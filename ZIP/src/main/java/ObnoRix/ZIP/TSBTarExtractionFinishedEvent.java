/*
 * Adapts a handler that is notified after a Tar entry has been extracted. invoke passes the sender
 * and the TElTarArchiveDirectoryEntry to the target a constructor bound, and returns nothing.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarExtractionFinishedEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbTarExtractionFinishedEventCallback(TObject Sender, TElTarArchiveDirectoryEntry Entry);
	}

	public TSBTarExtractionFinishedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	/**
	 * Takes an existing TMethod pairing instead of a Callback or a named method, and hands it
	 * straight to the base class.
	 */
	public TSBTarExtractionFinishedEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarExtractionFinishedEvent() {
	}

	public final void invoke(TObject Sender, TElTarArchiveDirectoryEntry Entry) {
		invokeObjectFunc(new Object[]{Sender, Entry});
	}

	public TSBTarExtractionFinishedEvent(Callback callback) {
		super(callback, "tsbTarExtractionFinishedEventCallback", new Class[]{TObject.class, TElTarArchiveDirectoryEntry.class});
	}
}
