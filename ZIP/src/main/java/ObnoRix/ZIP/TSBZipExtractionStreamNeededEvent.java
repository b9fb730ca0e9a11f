package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Asks for the stream that the data of an extracted entry goes to.
 */
public final class TSBZipExtractionStreamNeededEvent extends FpcBaseProcVarType {
	public TSBZipExtractionStreamNeededEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipExtractionStreamNeededEvent() {
	}

	public final TElStream invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry) {
		return (TElStream) invokeObjectFunc(new Object[] { Sender, Entry });
	}
}
