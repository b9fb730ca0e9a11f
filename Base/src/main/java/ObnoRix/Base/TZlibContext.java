package ObnoRix.Base;

import java.util.zip.Deflater;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The state of one SBZlib compression or decompression: a java.util.zip Deflater for zlib and
 * deflate data, SBZlib's Deflate64 encoder for 64 KiB windows, or the stream record of
 * SBZUncompressUnit's inflate.
 */
public class TZlibContext extends FpcBaseRecordType
{
	public Deflater Compressor;
	public SBZlib.TDeflate64Encoder Deflate64;
	public TZStreamRec Strm;
}
