package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Tells that the data descriptor after an entry's data was read.
 */
public final class TSBZipDataDescriptorLoadedEvent extends FpcBaseProcVarType {
	public TSBZipDataDescriptorLoadedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipDataDescriptorLoadedEvent() {
	}

	public final void invoke(TObject Sender, TElZipLocalFileHeader Header) {
		invokeObjectFunc(new Object[] { Sender, Header });
	}
}
