package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Tells that a local file header was read.
 */
public final class TSBZipLocalFileHeaderLoadedEvent extends FpcBaseProcVarType {
	public TSBZipLocalFileHeaderLoadedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipLocalFileHeaderLoadedEvent() {
	}

	public final void invoke(TObject Sender, TElZipLocalFileHeader Header) {
		invokeObjectFunc(new Object[] { Sender, Header });
	}
}
