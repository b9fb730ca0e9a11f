package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The state of one SBBzip2 compression or decompression: the compressor and the compressed
 * bytes it has made and not handed out yet, or the compressed input taken so far.
 */
public class TBzip2Context extends FpcBaseRecordType
{
	public BZip2CompressorOutputStream Compressor;
	public ByteArrayOutputStream Data;
}
