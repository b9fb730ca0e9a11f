package ObnoRix.HTTPCommon;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The gzip (RFC 1952) and deflate (zlib, RFC 1950) content codings of a message body, over the
 * JDK's Deflater and Inflater. encodeData compresses the body piece by piece, each piece flushed
 * so it can go out at once, and a piece of 0 bytes ends the stream; decodeData takes a coded body
 * in pieces and tells gzip, zlib and bare deflate data apart by their first bytes.
 */
public class TElHTTPCompressedProcessor extends TSBBaseObject
{
	protected boolean FGzipped;
	protected boolean FDeflated;
	protected int FCompressionLevel = -1;
	protected boolean FEncoding;
	protected Deflater FDeflater;
	protected Inflater FInflater;
	protected CRC32 FCRC = new CRC32();
	protected long FSize;
	protected boolean FFinished;
	/** Decoding: the bytes kept back while a gzip header or trailer is incomplete. */
	protected byte[] FPending = new byte[0];
	protected boolean FHeaderRead;
	protected boolean FGzipInput;
	/** Decoding: the bytes of the gzip trailer still to come after the deflate data has ended. */
	protected int FTrailerLeft;

	public TElHTTPCompressedProcessor()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		reset();
		super.Destroy();
	}

	/** Starts a new body: for compressing with Encoding, for decompressing without. */
	public void initialize(boolean Encoding)
	{
		reset();
		FEncoding = Encoding;
	}

	/** Drops the state of the body in progress. */
	public void reset()
	{
		if (FDeflater != null)
			FDeflater.end();
		if (FInflater != null)
			FInflater.end();
		FDeflater = null;
		FInflater = null;
		FCRC.reset();
		FSize = 0;
		FFinished = false;
		FPending = new byte[0];
		FHeaderRead = false;
		FGzipInput = false;
		FTrailerLeft = 0;
	}

	public boolean getGzipped()
	{
		return FGzipped;
	}

	/** Compresses with gzip (and not deflate). */
	public void setGzipped(boolean Value)
	{
		FGzipped = Value;
		if (Value)
			FDeflated = false;
	}

	public boolean getDeflated()
	{
		return FDeflated;
	}

	/** Compresses with deflate, that is zlib data (and not gzip). */
	public void setDeflated(boolean Value)
	{
		FDeflated = Value;
		if (Value)
			FGzipped = false;
	}

	public int getCompressionLevel()
	{
		return FCompressionLevel;
	}

	/** 0 to 9, or -1 for the default level. */
	public void setCompressionLevel(int Value)
	{
		FCompressionLevel = Value;
		if (FDeflater != null)
			FDeflater.setLevel(levelOf(Value));
	}

	private static int levelOf(int Value)
	{
		return (Value < 0) || (Value > 9) ? Deflater.DEFAULT_COMPRESSION : Value;
	}

	/** Writes to Out what the deflater gives: with Finish until it has ended, else until flushed. */
	private static void drain(Deflater D, boolean Finish, ByteArrayOutputStream Out)
	{
		byte[] Buf = new byte[8192];
		if (Finish)
		{
			D.finish();
			while (!D.finished())
			{
				int n = D.deflate(Buf, 0, Buf.length, Deflater.NO_FLUSH);
				Out.write(Buf, 0, n);
			}
			return;
		}
		int n;
		do
		{
			n = D.deflate(Buf, 0, Buf.length, Deflater.SYNC_FLUSH);
			Out.write(Buf, 0, n);
		}
		while (n == Buf.length);
	}

	/**
	 * Compresses Buffer[StartIndex, StartIndex + Count) and gives the coded bytes; Count 0 ends the
	 * stream (the rest of the deflate data and, for gzip, the CRC-32 and length trailer). The
	 * first piece of a gzip body starts with the gzip header.
	 */
	public byte[] encodeData(byte[] Buffer, int StartIndex, int Count)
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream(Count / 2 + 64);
		if (FFinished)
			return new byte[0];
		if (FDeflater == null)
		{
			// gzip carries bare deflate data; deflate (RFC 7230 4.2.2) is the zlib format
			FDeflater = new Deflater(levelOf(FCompressionLevel), FGzipped);
			if (FGzipped)
				Out.write(new byte[] { 0x1F, (byte) 0x8B, 8, 0, 0, 0, 0, 0, 0, (byte) 0xFF }, 0, 10);
		}
		if (Count > 0)
		{
			FDeflater.setInput(Buffer, StartIndex, Count);
			FCRC.update(Buffer, StartIndex, Count);
			FSize += Count;
			drain(FDeflater, false, Out);
		}
		else
		{
			drain(FDeflater, true, Out);
			if (FGzipped)
			{
				Out.write(SBUtils.getByteArrayFromDWordLE((int) FCRC.getValue()), 0, 4);
				Out.write(SBUtils.getByteArrayFromDWordLE((int) FSize), 0, 4);
			}
			FFinished = true;
		}
		return Out.toByteArray();
	}

	/** The length of the gzip header at the start of H, or -1 while H holds only part of it. */
	private static int gzipHeaderLength(byte[] H)
	{
		if (H.length < 10)
			return -1;
		int Flags = H[3] & 0xFF;
		int p = 10;
		if ((Flags & 4) != 0)
		{
			if (H.length < p + 2)
				return -1;
			p += 2 + ((H[p] & 0xFF) | ((H[p + 1] & 0xFF) << 8));
		}
		for (int Bit : new int[] { 8, 16 })
			if ((Flags & Bit) != 0)
			{
				while ((p < H.length) && (H[p] != 0))
					p++;
				if (p >= H.length)
					return -1;
				p++;
			}
		if ((Flags & 2) != 0)
			p += 2;
		return p <= H.length ? p : -1;
	}

	/**
	 * Decompresses Buffer[StartIndex, StartIndex + Count) and gives the data found. Processed[0] is
	 * the count of coded bytes used: all of them, as the bytes of an incomplete gzip header are kept
	 * for the next piece, unless the stream (with its gzip trailer) ends inside the piece.
	 * EndReached is set once the stream has ended. Raises EObnoRixError for data that isn't gzip
	 * or deflate.
	 */
	public byte[] decodeData(byte[] Buffer, int StartIndex, int Count, int[] Processed, TSBBoolean EndReached)
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream(Count * 3 + 64);
		if (FFinished)
		{
			int n = Math.min(FTrailerLeft, Count);
			FTrailerLeft -= n;
			Processed[0] = n;
			EndReached.value = FTrailerLeft == 0;
			return new byte[0];
		}
		byte[] In = new byte[FPending.length + Count];
		System.arraycopy(FPending, 0, In, 0, FPending.length);
		System.arraycopy(Buffer, StartIndex, In, FPending.length, Count);
		FPending = new byte[0];
		Processed[0] = Count;
		EndReached.value = false;
		int p = 0;
		if (!FHeaderRead)
		{
			FGzipInput = (In.length >= 2) && ((In[0] & 0xFF) == 0x1F) && ((In[1] & 0xFF) == 0x8B);
			if (FGzipInput)
				p = gzipHeaderLength(In);
			if ((In.length < 2) || (p < 0))
			{
				FPending = In;
				return new byte[0];
			}
			int Cmf = In[0] & 0xFF;
			boolean Zlib = !FGzipInput && ((Cmf & 0x0F) == 8) && ((((Cmf << 8) | (In[1] & 0xFF)) % 31) == 0);
			FInflater = new Inflater(!Zlib);
			FHeaderRead = true;
		}
		FInflater.setInput(In, p, In.length - p);
		byte[] Buf = new byte[8192];
		try
		{
			while (!FInflater.finished())
			{
				int n = FInflater.inflate(Buf);
				if ((n == 0) && (FInflater.needsInput() || FInflater.needsDictionary()))
					break;
				Out.write(Buf, 0, n);
			}
		}
		catch (DataFormatException e)
		{
			throw new EObnoRixError("Invalid compressed data: " + e.getMessage());
		}
		if (FInflater.finished())
		{
			FFinished = true;
			int Rest = FInflater.getRemaining();
			int Trailer = FGzipInput ? Math.min(8, Rest) : 0;
			FTrailerLeft = FGzipInput ? 8 - Trailer : 0;
			// what follows the stream in this piece isn't the body's
			Processed[0] = Count - Math.min(Count, Rest - Trailer);
			EndReached.value = FTrailerLeft == 0;
		}
		return Out.toByteArray();
	}
}
