package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Tells that the directory of an entry is to be made.
 */
public final class TSBZipExtractionMakeDirectoryEvent extends FpcBaseProcVarType {
	public TSBZipExtractionMakeDirectoryEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipExtractionMakeDirectoryEvent() {
	}

	public final void invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry) {
		invokeObjectFunc(new Object[] { Sender, Entry });
	}
}
