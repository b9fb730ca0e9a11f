package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * The handler decrypts or decompresses a block of a compressed or encrypted central directory into
 * ProcessedData; ProcessedSize holds the room on entry and the bytes made on return. A zero Size
 * asks for what the handler still holds.
 */
public final class TSBZipCentralDirectoryProcessEvent extends FpcBaseProcVarType {
	public TSBZipCentralDirectoryProcessEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipCentralDirectoryProcessEvent() {
	}

	public final void invoke(TObject Sender, byte[] Buffer, int Index, int Size, byte[][] ProcessedData, int ProcessedIndex, int[] ProcessedSize) {
		invokeObjectFunc(new Object[] { Sender, Buffer, Index, Size, ProcessedData, ProcessedIndex, ProcessedSize });
	}
}
