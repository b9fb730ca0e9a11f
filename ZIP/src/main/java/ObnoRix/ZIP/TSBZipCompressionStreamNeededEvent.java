package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Asks for the stream that holds the data of an entry to be compressed.
 */
public final class TSBZipCompressionStreamNeededEvent extends FpcBaseProcVarType {
	public TSBZipCompressionStreamNeededEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipCompressionStreamNeededEvent() {
	}

	public final TElStream invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry) {
		return (TElStream) invokeObjectFunc(new Object[] { Sender, Entry });
	}
}
