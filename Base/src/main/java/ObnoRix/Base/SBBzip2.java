package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.freepascal.rtl.TObject;

/**
 * Bzip2 compression over a TBzip2Context, handed on to commons-compress. Compressed data goes
 * to the output function as the blocks are made. The decompressor of commons-compress reads its
 * input itself, so decompress keeps the compressed data it is given and finalizeDecompression
 * decompresses it all and hands out the result.
 */
public final class SBBzip2
{
	static final int OUTPUT_PIECE = 65536;

	static EObnoRixError error(IOException E)
	{
		return new EObnoRixError("Bzip2 error: " + E.getMessage());
	}

	static void handOut(ByteArrayOutputStream Data, TSBBzip2OutputFunc OutputFunc, TObject Param)
	{
		if (Data.size() > 0)
		{
			byte[] Buf = Data.toByteArray();
			Data.reset();
			OutputFunc.invoke(Buf, 0, Buf.length, Param);
		}
	}

	/**
	 * Starts compression with blocks of BlockSize100k * 100 000 bytes (1 to 9). Verbosity and
	 * WorkFactor, which tune bzip2's reference library, are not used.
	 */
	public static void initializeCompression(TBzip2Context Context, int BlockSize100k, int Verbosity, int WorkFactor)
	{
		Context.Data = new ByteArrayOutputStream();
		try
		{
			Context.Compressor = new BZip2CompressorOutputStream(Context.Data, Math.max(1, Math.min(9, BlockSize100k)));
		}
		catch (IOException E)
		{
			throw error(E);
		}
	}

	public static void compress(TBzip2Context Context, byte[] Buffer, int StartIndex, int Size, TSBBzip2OutputFunc OutputFunc, TObject Param)
	{
		try
		{
			Context.Compressor.write(Buffer, StartIndex, Size);
		}
		catch (IOException E)
		{
			throw error(E);
		}
		handOut(Context.Data, OutputFunc, Param);
	}

	public static void finalizeCompression(TBzip2Context Context, TSBBzip2OutputFunc OutputFunc, TObject Param)
	{
		try
		{
			Context.Compressor.close();
		}
		catch (IOException E)
		{
			throw error(E);
		}
		Context.Compressor = null;
		handOut(Context.Data, OutputFunc, Param);
		Context.Data = null;
	}

	/**
	 * Starts decompression; Verbosity and Small, which tune bzip2's reference library, are not
	 * used.
	 */
	public static void initializeDecompression(TBzip2Context Context, int Verbosity, boolean Small)
	{
		Context.Compressor = null;
		Context.Data = new ByteArrayOutputStream();
	}

	public static void decompress(TBzip2Context Context, byte[] Buffer, int StartIndex, int Size, TSBBzip2OutputFunc OutputFunc, TObject Param)
	{
		Context.Data.write(Buffer, StartIndex, Size);
	}

	/**
	 * Decompresses the data given to decompress (one bzip2 stream or several in a row) and hands
	 * it to OutputFunc in pieces; corrupt data raises EObnoRixError.
	 */
	public static void finalizeDecompression(TBzip2Context Context, TSBBzip2OutputFunc OutputFunc, TObject Param)
	{
		byte[] Input = Context.Data.toByteArray();
		Context.Data = null;
		if (Input.length == 0)
			return;
		try (BZip2CompressorInputStream In = new BZip2CompressorInputStream(new ByteArrayInputStream(Input), true))
		{
			byte[] Buf = new byte[OUTPUT_PIECE];
			int N;
			while ((N = In.readNBytes(Buf, 0, Buf.length)) > 0)
				if (!OutputFunc.invoke(Buf, 0, N, Param))
					break;
		}
		catch (IOException E)
		{
			throw error(E);
		}
	}
}
