package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAInputStream;
import org.tukaani.xz.LZMAOutputStream;

/**
 * LZMA compression of ZIP entries (method 14), handed on to XZ for Java (org.tukaani:xz). The
 * data is laid out as the ZIP format has it: two version bytes, the size of the properties
 * (5, little-endian), the properties (lc/lp/pb byte and dictionary size) and the raw LZMA
 * stream; the stream written has an end marker only when the uncompressed size is not known
 * (below 0), and one read may have it either way.
 * compress pulls all input through the input function. The decoder reads its input itself, so
 * decompress keeps the data it is given and finalizeDecompression decompresses it and hands the
 * result to the output function of the last decompress call.
 */
public final class SBLzma
{
	static final int OUTPUT_PIECE = 65536;

	static EObnoRixError error(IOException E)
	{
		return new EObnoRixError("LZMA error: " + E.getMessage());
	}

	/**
	 * Level is the preset, 0 to 9; Progress, if set, is called as (Processed, Total: long;
	 * Cancel: TSBBoolean), and a Cancel set to true stops the compression with an error.
	 */
	public static void initializeCompression(TLzmaContext Context, int Level, long UncompressedSize, TSBLzmaOutputFunc Output, TSBLzmaInputFunc Input, FpcBaseProcVarType Progress)
	{
		Context.Level = Math.max(0, Math.min(9, Level));
		Context.UncompressedSize = UncompressedSize;
		Context.Output = Output;
		Context.Input = Input;
		Context.Progress = Progress;
	}

	public static void compress(final TLzmaContext Context)
	{
		try
		{
			LZMA2Options Options = new LZMA2Options(Context.Level);
			int Props = (Options.getPb() * 5 + Options.getLp()) * 9 + Options.getLc();
			int Dict = Options.getDictSize();
			byte[] Header = new byte[] { 0, 0, 5, 0, (byte)Props, 0, 0, 0, 0 };
			SBUtils.getByteArrayFromDWordLE(Dict, Header, 5);
			Context.Output.invoke(Header, 0, Header.length);
			OutputStream Sink = new OutputStream()
			{
				public void write(int B)
				{
					write(new byte[] { (byte)B }, 0, 1);
				}

				public void write(byte[] B, int Off, int Len)
				{
					Context.Output.invoke(B, Off, Len);
				}
			};
			LZMAOutputStream Encoder = new LZMAOutputStream(Sink, Options, Context.UncompressedSize < 0);
			byte[] Buf = new byte[OUTPUT_PIECE];
			long Processed = 0;
			int N;
			while ((N = Context.Input.invoke(Buf, 0, Buf.length)) > 0)
			{
				Encoder.write(Buf, 0, N);
				Processed += N;
				if ((Context.Progress != null) && (Context.Progress.method.code != null))
				{
					TSBBoolean Cancel = TSBBoolean.assign(false);
					Context.Progress.invokeObjectFunc(new Object[] { Processed, Context.UncompressedSize, Cancel });
					if (TSBBoolean.assign(Cancel))
						throw new EObnoRixError("LZMA compression cancelled");
				}
			}
			Encoder.finish();
		}
		catch (IOException E)
		{
			throw error(E);
		}
	}

	public static void finalizeCompression(TLzmaContext Context)
	{
		Context.Output = null;
		Context.Input = null;
		Context.Progress = null;
	}

	/**
	 * UncompressedSize is the size of the data once decompressed, below 0 if not known.
	 */
	public static void initializeDecompression(TLzmaContext Context, long UncompressedSize)
	{
		Context.UncompressedSize = UncompressedSize;
		Context.Data = new java.io.ByteArrayOutputStream();
		Context.Output = null;
	}

	public static void decompress(TLzmaContext Context, byte[] Buffer, int Size, TSBLzmaOutputFunc Output)
	{
		Context.Data.write(Buffer, 0, Size);
		Context.Output = Output;
	}

	public static void finalizeDecompression(TLzmaContext Context)
	{
		byte[] Input = Context.Data.toByteArray();
		Context.Data = null;
		if (Input.length == 0)
			return;
		if ((Input.length < 9) || (Input[2] != 5) || (Input[3] != 0))
			throw new EObnoRixError("LZMA error: invalid properties header");
		int Dict = SBUtils.getDWordLEFromByteArray(Input, 5);
		try (LZMAInputStream In = new LZMAInputStream(new ByteArrayInputStream(Input, 9, Input.length - 9), Context.UncompressedSize, Input[4], Dict))
		{
			// a stream of known size may still end with a marker (ZIP flag bit 1, as 7-Zip writes it)
			In.enableRelaxedEndCondition();
			byte[] Buf = new byte[OUTPUT_PIECE];
			int N;
			while ((N = In.readNBytes(Buf, 0, Buf.length)) > 0)
				Context.Output.invoke(Buf, 0, N);
		}
		catch (IOException E)
		{
			throw error(E);
		}
	}
}
