package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Tells that an entry's data follows in the input, after its local header.
 */
public final class TSBZipFileDataEvent extends FpcBaseProcVarType {
	public TSBZipFileDataEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipFileDataEvent() {
	}

	public final void invoke(TObject Sender, TElZipLocalFileHeader Header) {
		invokeObjectFunc(new Object[] { Sender, Header });
	}
}
