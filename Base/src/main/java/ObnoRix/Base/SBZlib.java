package ObnoRix.Base;

import java.util.zip.Deflater;

import org.freepascal.rtl.TObject;

/**
 * Zlib (RFC 1950) and deflate (RFC 1951) compression over a TZlibContext. initializeCompression
 * and initializeDecompression work on zlib data; the ...Ex forms on raw deflate data, with 15
 * window bits or, given 16, Deflate64 (64 KiB window, as ZIP method 9). Compression hands on
 * to java.util.zip.Deflater, Deflate64 compression to TDeflate64Encoder; decompression to
 * SBZUncompressUnit.
 * The compress calls write into OutBuffer[0] from its start and set OutSize[0] to the bytes
 * written; a buffer too small for the output is grown.
 */
public final class SBZlib
{
	static int level(int CompressionLevel)
	{
		return ((CompressionLevel >= 0) && (CompressionLevel <= 9)) ? CompressionLevel : Deflater.DEFAULT_COMPRESSION;
	}

	static void reset(TZlibContext Context)
	{
		if (Context.Compressor != null)
			Context.Compressor.end();
		Context.Compressor = null;
		Context.Deflate64 = null;
		Context.Strm = null;
	}

	/**
	 * Starts zlib compression at CompressionLevel (0 to 9; others give zlib's default).
	 */
	public static void initializeCompression(TZlibContext Context, int CompressionLevel)
	{
		reset(Context);
		Context.Compressor = new Deflater(level(CompressionLevel), false);
	}

	/**
	 * Starts raw deflate compression with a 32 KiB window.
	 */
	public static void initializeCompressionEx(TZlibContext Context, int CompressionLevel)
	{
		initializeCompressionEx(Context, CompressionLevel, 15);
	}

	/**
	 * Starts raw deflate compression; WindowBits 16 (SBZCommonUnit.MAX_WBITS) makes Deflate64.
	 */
	public static void initializeCompressionEx(TZlibContext Context, int CompressionLevel, int WindowBits)
	{
		reset(Context);
		if (WindowBits == SBZCommonUnit.MAX_WBITS)
			Context.Deflate64 = new TDeflate64Encoder(level(CompressionLevel));
		else
			Context.Compressor = new Deflater(level(CompressionLevel), true);
	}

	/**
	 * Compresses InSize bytes of InBuffer and flushes them, so that the output so far can be
	 * decompressed on its own (a zlib sync flush, as SSH and TLS packets need).
	 */
	public static void compress(TZlibContext Context, byte[] InBuffer, int InSize, byte[][] OutBuffer, int[] OutSize)
	{
		compressEx(Context, InBuffer, InSize, OutBuffer, OutSize, true);
	}

	/**
	 * Compresses InSize bytes of InBuffer; without Flush the compressor may keep some output back
	 * until later calls.
	 */
	public static void compressEx(TZlibContext Context, byte[] InBuffer, int InSize, byte[][] OutBuffer, int[] OutSize, boolean Flush)
	{
		if (Context.Deflate64 != null)
		{
			Context.Deflate64.encode(InBuffer, InSize);
			if (Flush)
				Context.Deflate64.syncFlush();
			Context.Deflate64.takeOutput(OutBuffer, OutSize);
		}
		else
			deflate(checkDeflater(Context), InBuffer, InSize, OutBuffer, OutSize, Flush ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH, false);
	}

	/**
	 * Ends the compressed data (and writes the zlib check value) into OutBuffer.
	 */
	public static void finalizeCompressionEx(TZlibContext Context, byte[][] OutBuffer, int[] OutSize)
	{
		if (Context.Deflate64 != null)
		{
			Context.Deflate64.finish();
			Context.Deflate64.takeOutput(OutBuffer, OutSize);
			Context.Deflate64 = null;
		}
		else
		{
			deflate(checkDeflater(Context), null, 0, OutBuffer, OutSize, Deflater.NO_FLUSH, true);
			reset(Context);
		}
	}

	static Deflater checkDeflater(TZlibContext Context)
	{
		if (Context.Compressor == null)
			SBZCommonUnit.cCheck(SBZCommonUnit.Z_STREAM_ERROR);
		return Context.Compressor;
	}

	static void deflate(Deflater D, byte[] InBuffer, int InSize, byte[][] OutBuffer, int[] OutSize, int FlushMode, boolean Finish)
	{
		if (InSize > 0)
			D.setInput(InBuffer, 0, InSize);
		if (Finish)
			D.finish();
		byte[] Out = OutBuffer[0];
		if ((Out == null) || (Out.length < 64))
			Out = new byte[Math.max(64, OutSize[0])];
		int N = 0;
		while (true)
		{
			if (N == Out.length)
				Out = java.util.Arrays.copyOf(Out, Out.length * 2);
			int Room = Out.length - N;
			int K = D.deflate(Out, N, Room, FlushMode);
			N += K;
			if (Finish ? D.finished() : (FlushMode == Deflater.NO_FLUSH ? D.needsInput() : K < Room))
				break;
		}
		OutBuffer[0] = Out;
		OutSize[0] = N;
	}

	/**
	 * Starts zlib decompression.
	 */
	public static void initializeDecompression(TZlibContext Context)
	{
		initializeInflate(Context, 15);
	}

	/**
	 * Starts decompression of raw deflate data, or of zlib data when ZlibHeader is set.
	 */
	public static void initializeDecompressionEx(TZlibContext Context, boolean ZlibHeader)
	{
		initializeInflate(Context, ZlibHeader ? 15 : -15);
	}

	/**
	 * The same as initializeDecompressionEx for Deflate64 data.
	 */
	public static void initializeDecompressionEx64(TZlibContext Context, boolean ZlibHeader)
	{
		initializeInflate(Context, ZlibHeader ? SBZCommonUnit.MAX_WBITS : -SBZCommonUnit.MAX_WBITS);
	}

	static void initializeInflate(TZlibContext Context, int WindowBits)
	{
		reset(Context);
		TZStreamRec[] Strm = new TZStreamRec[] { new TZStreamRec() };
		SBZCommonUnit.cCheck(SBZUncompressUnit.inflateInit2_(Strm, WindowBits, SBZCommonUnit.zlibVersion(), 0));
		Context.Strm = Strm[0];
	}

	/**
	 * Decompresses InSize bytes of InBuffer, handing the output to OutputFunc in pieces, each
	 * with Param. Input after the end of the compressed data is ignored; corrupt data raises
	 * SBZCommonUnit's compression error.
	 */
	public static void decompressEx(TZlibContext Context, byte[] InBuffer, int InSize, TSBZLibOutputFunc OutputFunc, TObject Param)
	{
		if (Context.Strm == null)
			SBZCommonUnit.cCheck(SBZCommonUnit.Z_STREAM_ERROR);
		TZStreamRec[] Strm = new TZStreamRec[] { Context.Strm };
		Strm[0].next_in = InBuffer;
		Strm[0].next_in_index = 0;
		Strm[0].avail_in = InSize;
		byte[] Out = new byte[65536];
		while (true)
		{
			Strm[0].next_out = Out;
			Strm[0].next_out_index = 0;
			Strm[0].avail_out = Out.length;
			int Res = SBZUncompressUnit.inflate(Strm, SBZCommonUnit.Z_SYNC_FLUSH);
			if ((Res < 0) && (Res != SBZCommonUnit.Z_BUF_ERROR))
				SBZCommonUnit.cCheck(Res);
			int Produced = Out.length - Strm[0].avail_out;
			if ((Produced > 0) && !OutputFunc.invoke(Out, Produced, Param))
				break;
			if ((Res != SBZCommonUnit.Z_OK) || (Strm[0].avail_out > 0))
				break;
		}
	}

	public static void finalizeDecompressionEx(TZlibContext Context)
	{
		if (Context.Strm != null)
			SBZUncompressUnit.inflateEnd(new TZStreamRec[] { Context.Strm });
		reset(Context);
	}

	/**
	 * Deflate64 compression (ZIP method 9): LZ77 over a 64 KiB window with fixed Huffman codes
	 * (RFC 1951, 3.2.6). Matches of 258 bytes and longer take length code 285 with sixteen extra
	 * bits; distances above 32 KiB take distance codes 30 and 31. Level 0 writes literals only;
	 * higher levels search longer hash chains.
	 */
	public static final class TDeflate64Encoder
	{
		static final int WINDOW = 65536, MAX_MATCH = 65538, HASH_SIZE = 1 << 15;

		final int Chain;
		byte[] Buf = new byte[1 << 18];
		int BufLen;
		long BufBase;
		final long[] Head = new long[HASH_SIZE];
		final long[] Prev = new long[WINDOW];
		long BitBuf;
		int BitCnt;
		byte[] Out = new byte[1024];
		int OutLen;
		boolean BlockOpen;

		TDeflate64Encoder(int Level)
		{
			if (Level == Deflater.DEFAULT_COMPRESSION)
				Level = 6;
			Chain = Level == 0 ? 0 : 1 << (Level < 9 ? Level : 10) >> 1;
			java.util.Arrays.fill(Head, -1);
		}

		void putByte(int B)
		{
			if (OutLen == Out.length)
				Out = java.util.Arrays.copyOf(Out, Out.length * 2);
			Out[OutLen++] = (byte)B;
		}

		void putBits(int Value, int N)
		{
			BitBuf |= (long)Value << BitCnt;
			BitCnt += N;
			while (BitCnt >= 8)
			{
				putByte((int)BitBuf & 0xff);
				BitBuf >>>= 8;
				BitCnt -= 8;
			}
		}

		// Huffman codes go out from their most significant bit
		void putCode(int Code, int Len)
		{
			putBits(Integer.reverse(Code) >>> (32 - Len), Len);
		}

		void putSymbol(int Sym)
		{
			if (!BlockOpen)
			{
				putBits(0, 1);
				putBits(1, 2);
				BlockOpen = true;
			}
			if (Sym < 144)
				putCode(0x30 + Sym, 8);
			else if (Sym < 256)
				putCode(0x190 + Sym - 144, 9);
			else if (Sym < 280)
				putCode(Sym - 256, 7);
			else
				putCode(0xc0 + Sym - 280, 8);
		}

		void putMatch(int Len, int Dist)
		{
			if (Len >= 258)
			{
				putSymbol(285);
				putBits(Len - 3, 16);
			}
			else
			{
				int I = 27;
				while (SBZUncompressUnit.LENGTH_BASE[I] > Len)
					I--;
				putSymbol(257 + I);
				putBits(Len - SBZUncompressUnit.LENGTH_BASE[I], SBZUncompressUnit.LENGTH_EXTRA[I]);
			}
			int D = 31;
			while (SBZUncompressUnit.DIST_BASE[D] > Dist)
				D--;
			putCode(D, 5);
			putBits(Dist - SBZUncompressUnit.DIST_BASE[D], SBZUncompressUnit.DIST_EXTRA[D]);
		}

		int hash(int I)
		{
			return (((Buf[I] & 0xff) << 10) ^ ((Buf[I + 1] & 0xff) << 5) ^ (Buf[I + 2] & 0xff)) & (HASH_SIZE - 1);
		}

		void insert(long Pos)
		{
			int H = hash((int)(Pos - BufBase));
			Prev[(int)(Pos & (WINDOW - 1))] = Head[H];
			Head[H] = Pos;
		}

		void encode(byte[] In, int Size)
		{
			if (Size <= 0)
				return;
			if (BufLen + Size > Buf.length)
			{
				int Keep = Math.min(BufLen, WINDOW);
				byte[] NewBuf = Keep + Size > Buf.length ? new byte[Keep + Size] : Buf;
				System.arraycopy(Buf, BufLen - Keep, NewBuf, 0, Keep);
				Buf = NewBuf;
				BufBase += BufLen - Keep;
				BufLen = Keep;
			}
			System.arraycopy(In, 0, Buf, BufLen, Size);
			int P = BufLen;
			BufLen += Size;
			while (P < BufLen)
			{
				int Best = 0, BestDist = 0;
				long Pos = BufBase + P;
				if ((Chain > 0) && (BufLen - P >= 3))
				{
					int Limit = Math.min(BufLen - P, MAX_MATCH);
					long Cand = Head[hash(P)];
					for (int C = Chain; (C > 0) && (Cand >= 0) && (Pos - Cand <= WINDOW); C--)
					{
						int CI = (int)(Cand - BufBase);
						int L = 0;
						while ((L < Limit) && (Buf[CI + L] == Buf[P + L]))
							L++;
						if (L > Best)
						{
							Best = L;
							BestDist = (int)(Pos - Cand);
							if (L == Limit)
								break;
						}
						long Next = Prev[(int)(Cand & (WINDOW - 1))];
						if (Next >= Cand)
							break;
						Cand = Next;
					}
				}
				if (Best >= 3)
				{
					putMatch(Best, BestDist);
					for (int I = 0; I < Best; I++)
						if (BufLen - (P + I) >= 3)
							insert(Pos + I);
					P += Best;
				}
				else
				{
					if (BufLen - P >= 3)
						insert(Pos);
					putSymbol(Buf[P] & 0xff);
					P++;
				}
			}
		}

		void endBlock()
		{
			if (BlockOpen)
			{
				putCode(0, 7);
				BlockOpen = false;
			}
		}

		// an empty stored block ends the output on a byte boundary
		void syncFlush()
		{
			endBlock();
			putBits(0, 3);
			if (BitCnt > 0)
				putBits(0, 8 - BitCnt);
			putBits(0, 16);
			putBits(0xffff, 16);
		}

		void finish()
		{
			endBlock();
			putBits(1, 1);
			putBits(1, 2);
			putCode(0, 7);
			if (BitCnt > 0)
				putBits(0, 8 - BitCnt);
		}

		void takeOutput(byte[][] OutBuffer, int[] OutSize)
		{
			byte[] Dest = OutBuffer[0];
			if ((Dest == null) || (Dest.length < OutLen))
				Dest = new byte[OutLen];
			System.arraycopy(Out, 0, Dest, 0, OutLen);
			OutBuffer[0] = Dest;
			OutSize[0] = OutLen;
			OutLen = 0;
		}
	}
}
