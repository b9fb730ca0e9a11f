/*
 * Adapts a handler that supplies a stream for a Tar entry during extraction. Like the compression
 * stream-needed event, invoke returns the TElStream that the bound target produced.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarExtractionStreamNeededEvent extends FpcBaseProcVarType {
	public interface Callback {
		TElStream tsbTarExtractionStreamNeededEventCallback(TObject Sender, TElTarArchiveDirectoryEntry Entry);
	}

	public TSBTarExtractionStreamNeededEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarExtractionStreamNeededEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarExtractionStreamNeededEvent() {
	}

	public final TElStream invoke(TObject Sender, TElTarArchiveDirectoryEntry Entry) {
		TElStream result = null;
		// The Object result is cast to TElStream. Null stays null, and a result of another type
		// fails here with ClassCastException.
		result = (TElStream) invokeObjectFunc(new Object[]{Sender, Entry});
		return result;
	}

	public TSBTarExtractionStreamNeededEvent(Callback callback) {
		super(callback, "tsbTarExtractionStreamNeededEventCallback", new Class[]{TObject.class, TElTarArchiveDirectoryEntry.class});
	}
}
