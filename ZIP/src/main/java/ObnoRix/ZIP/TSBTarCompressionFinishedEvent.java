/*
 * Adapts a handler that is told one Tar entry has been compressed. invoke passes the sender and
 * that TElTarArchiveDirectoryEntry to the target a constructor bound, and returns nothing.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarCompressionFinishedEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbTarCompressionFinishedEventCallback(TObject Sender, TElTarArchiveDirectoryEntry Entry);
	}

	public TSBTarCompressionFinishedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarCompressionFinishedEvent(TMethod meth) {
		super(meth);
	}

	/**
	 * Leaves the target to the base class defaults; this constructor binds no handler method
	 * itself.
	 */
	public TSBTarCompressionFinishedEvent() {
	}

	public final void invoke(TObject Sender, TElTarArchiveDirectoryEntry Entry) {
		invokeObjectFunc(new Object[]{Sender, Entry});
	}

	public TSBTarCompressionFinishedEvent(Callback callback) {
		super(callback, "tsbTarCompressionFinishedEventCallback", new Class[]{TObject.class, TElTarArchiveDirectoryEntry.class});
	}
}
