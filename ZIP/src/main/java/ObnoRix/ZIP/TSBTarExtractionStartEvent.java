/*
 * Adapts a handler that is consulted before a Tar entry is extracted. invoke gives it the sender,
 * the entry and a TSBBoolean named Extract, which the handler receives as the caller's own object.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarExtractionStartEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbTarExtractionStartEventCallback(TObject Sender, TElTarArchiveDirectoryEntry Entry, TSBBoolean Extract);
	}

	public TSBTarExtractionStartEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarExtractionStartEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarExtractionStartEvent() {
	}

	public final void invoke(TObject Sender, TElTarArchiveDirectoryEntry Entry, TSBBoolean Extract) {
		// The array order here must match the three classes listed in the Callback constructor and
		// the parameters of the Callback method.
		invokeObjectFunc(new Object[]{Sender, Entry, Extract});
	}

	public TSBTarExtractionStartEvent(Callback callback) {
		super(callback, "tsbTarExtractionStartEventCallback", new Class[]{TObject.class, TElTarArchiveDirectoryEntry.class,
			TSBBoolean.class});
	}
}
