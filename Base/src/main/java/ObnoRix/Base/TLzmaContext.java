package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The state of one SBLzma compression or decompression: the level, the uncompressed size and the
 * functions that compress uses, or the compressed input and output function of a decompression.
 */
public class TLzmaContext extends FpcBaseRecordType
{
	public int Level;
	public long UncompressedSize;
	public TSBLzmaOutputFunc Output;
	public TSBLzmaInputFunc Input;
	public FpcBaseProcVarType Progress;
	public ByteArrayOutputStream Data;
}
