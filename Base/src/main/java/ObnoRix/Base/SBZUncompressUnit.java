package ObnoRix.Base;

/**
 * Inflate (RFC 1951) with zlib's interface: inflateInit2_ sets up a TZStreamRec, inflate moves
 * data from next_in to next_out, inflateEnd drops the state. Positive window bits read the zlib
 * wrapper of RFC 1950 (header and Adler-32 check), negative ones raw deflate data; 16 bits
 * (SBZCommonUnit.MAX_WBITS) read Deflate64, whose 64 KiB window adds distance codes 30 and 31 and
 * gives length code 285 sixteen extra bits.
 * inflate takes in all the input it is given; a block or symbol cut off by the end of the input
 * is read again when more comes. Decoded data that doesn't fit next_out is kept for the next call.
 */
public final class SBZUncompressUnit
{
	// RFC 1951, 3.2.5: base values and extra bits of the length codes 257..285 and the distance
	// codes 0..29, and (Deflate64) distance codes 30 and 31
	static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
	static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
	static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577, 32769, 49153 };
	static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14 };
	// RFC 1951, 3.2.7: order of the code length code lengths
	static final int[] CL_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

	static final int mHead = 0, mBlock = 1, mStored = 2, mCodes = 3, mCheck = 4, mDone = 5;

	/**
	 * Raised inside a step when the input runs out; the step is undone and tried again later.
	 */
	static final class NeedInput extends RuntimeException
	{
		NeedInput()
		{
			super(null, null, false, false);
		}
	}

	static final NeedInput NEED_INPUT = new NeedInput();

	static final class DataError extends RuntimeException
	{
		DataError(String Message)
		{
			super(Message, null, false, false);
		}
	}

	/**
	 * A canonical Huffman code: how many codes have each length, and the symbols in code order.
	 */
	static final class THuffman
	{
		final short[] Count = new short[16];
		final short[] Symbol;

		THuffman(short[] Lengths, int Offset, int N)
		{
			Symbol = new short[N];
			for (int I = 0; I < N; I++)
				Count[Lengths[Offset + I]]++;
			int Left = 1;
			for (int Len = 1; Len < 16; Len++)
			{
				Left = (Left << 1) - Count[Len];
				if (Left < 0)
					throw new DataError("invalid code lengths set");
			}
			short[] Offs = new short[16];
			for (int Len = 1; Len < 15; Len++)
				Offs[Len + 1] = (short)(Offs[Len] + Count[Len]);
			for (int I = 0; I < N; I++)
				if (Lengths[Offset + I] != 0)
					Symbol[Offs[Lengths[Offset + I]]++] = (short)I;
		}
	}

	// RFC 1951, 3.2.6: the fixed codes (all 32 distance codes, for Deflate64)
	static final THuffman FIXED_LIT, FIXED_DIST;

	static
	{
		short[] L = new short[320];
		for (int I = 0; I < 288; I++)
			L[I] = (short)(I < 144 ? 8 : I < 256 ? 9 : I < 280 ? 7 : 8);
		for (int I = 288; I < 320; I++)
			L[I] = 5;
		FIXED_LIT = new THuffman(L, 0, 288);
		FIXED_DIST = new THuffman(L, 288, 32);
	}

	static final class TInflateState
	{
		boolean Wrap;
		boolean Deflate64;
		int Mode;
		boolean Last;
		// unread input, and the position of its next bit
		byte[] In = new byte[1024];
		int InLen;
		long BitPos;
		byte[] Window;
		int WinMask;
		int WinPos;
		long OutTotal;
		// decoded data not yet handed out
		byte[] Pending = new byte[1024];
		int PendStart;
		int PendLen;
		int StoredLeft;
		THuffman Lit;
		THuffman Dist;
		int Adler = 1;

		int bits(int N)
		{
			long End = BitPos + N;
			if (End > (long)InLen << 3)
				throw NEED_INPUT;
			if (N == 0)
				return 0;
			int Pos = (int)(BitPos >>> 3);
			int Got = 8 - (int)(BitPos & 7);
			int V = (In[Pos++] & 0xff) >>> (8 - Got);
			while (Got < N)
			{
				V |= (In[Pos++] & 0xff) << Got;
				Got += 8;
			}
			BitPos = End;
			return V & ((1 << N) - 1);
		}

		int decode(THuffman H)
		{
			int Code = 0, First = 0, Index = 0;
			for (int Len = 1; Len < 16; Len++)
			{
				Code |= bits(1);
				int Count = H.Count[Len];
				if (Code - Count < First)
					return H.Symbol[Index + (Code - First)];
				Index += Count;
				First = (First + Count) << 1;
				Code <<= 1;
			}
			throw new DataError("invalid code");
		}

		void put(byte B)
		{
			Window[WinPos] = B;
			WinPos = (WinPos + 1) & WinMask;
			if (PendStart + PendLen == Pending.length)
			{
				if (PendStart > 0)
				{
					System.arraycopy(Pending, PendStart, Pending, 0, PendLen);
					PendStart = 0;
				}
				if (PendLen == Pending.length)
					Pending = java.util.Arrays.copyOf(Pending, Pending.length * 2);
			}
			Pending[PendStart + PendLen++] = B;
			OutTotal++;
		}


		void dynamicTables()
		{
			int NLen = bits(5) + 257, NDist = bits(5) + 1, NCode = bits(4) + 4;
			if ((NLen > 286) || ((NDist > 30) && !Deflate64))
				throw new DataError("too many length or distance symbols");
			short[] L = new short[320];
			for (int I = 0; I < NCode; I++)
				L[CL_ORDER[I]] = (short)bits(3);
			THuffman CL = new THuffman(L, 0, 19);
			short[] Lengths = new short[NLen + NDist];
			int I = 0;
			while (I < NLen + NDist)
			{
				int Sym = decode(CL);
				if (Sym < 16)
				{
					Lengths[I++] = (short)Sym;
					continue;
				}
				int Len = 0, Rep;
				if (Sym == 16)
				{
					if (I == 0)
						throw new DataError("invalid bit length repeat");
					Len = Lengths[I - 1];
					Rep = 3 + bits(2);
				}
				else if (Sym == 17)
					Rep = 3 + bits(3);
				else
					Rep = 11 + bits(7);
				if (I + Rep > NLen + NDist)
					throw new DataError("invalid bit length repeat");
				while (Rep-- > 0)
					Lengths[I++] = (short)Len;
			}
			if (Lengths[256] == 0)
				throw new DataError("invalid code -- missing end-of-block");
			Lit = new THuffman(Lengths, 0, NLen);
			Dist = new THuffman(Lengths, NLen, NDist);
		}

		/**
		 * One step: a header, a block header with its tables, a piece of a stored block, one
		 * symbol, or the check value. All of a step's bits are read before anything changes, so
		 * a step cut off by the end of the input can be undone by resetting BitPos.
		 */
		void step()
		{
			switch (Mode)
			{
				case mHead:
				{
					int CMF = bits(8), FLG = bits(8);
					if (((CMF & 0x0f) != SBZCommonUnit.Z_DEFLATED) || ((CMF >>> 4) > 7) || (((CMF << 8) | FLG) % 31 != 0))
						throw new DataError("incorrect header check");
					if ((FLG & SBZCommonUnit.PRESET_DICT) != 0)
						throw new DataError("preset dictionary not supported");
					Mode = mBlock;
					break;
				}
				case mBlock:
				{
					if (Last)
					{
						Mode = Wrap ? mCheck : mDone;
						break;
					}
					boolean IsLast = bits(1) == 1;
					int Type = bits(2);
					if (Type == 0)
					{
						BitPos = (BitPos + 7) & ~7L;
						int Len = bits(16), NLen = bits(16);
						if (Len != (~NLen & 0xffff))
							throw new DataError("invalid stored block lengths");
						StoredLeft = Len;
						Mode = mStored;
					}
					else if (Type == 1)
					{
						Lit = FIXED_LIT;
						Dist = FIXED_DIST;
						Mode = mCodes;
					}
					else if (Type == 2)
					{
						dynamicTables();
						Mode = mCodes;
					}
					else
						throw new DataError("invalid block type");
					Last = IsLast;
					break;
				}
				case mStored:
				{
					int Avail = InLen - (int)(BitPos >>> 3);
					if ((StoredLeft > 0) && (Avail == 0))
						throw NEED_INPUT;
					int N = Math.min(StoredLeft, Avail);
					int Pos = (int)(BitPos >>> 3);
					for (int I = 0; I < N; I++)
						put(In[Pos + I]);
					BitPos += (long)N << 3;
					StoredLeft -= N;
					if (StoredLeft == 0)
						Mode = mBlock;
					break;
				}
				case mCodes:
				{
					int Sym = decode(Lit);
					if (Sym < 256)
					{
						put((byte)Sym);
						break;
					}
					if (Sym == 256)
					{
						Mode = mBlock;
						break;
					}
					Sym -= 257;
					if (Sym >= 29)
						throw new DataError("invalid literal/length code");
					int Len;
					if (Deflate64 && (Sym == 28))
						Len = 3 + bits(16);
					else
						Len = LENGTH_BASE[Sym] + bits(LENGTH_EXTRA[Sym]);
					int DSym = decode(Dist);
					if (DSym >= (Deflate64 ? 32 : 30))
						throw new DataError("invalid distance code");
					int D = DIST_BASE[DSym] + bits(DIST_EXTRA[DSym]);
					if ((D > OutTotal) || (D > Window.length))
						throw new DataError("invalid distance too far back");
					int From = WinPos - D;
					while (Len-- > 0)
					{
						put(Window[From & WinMask]);
						From++;
					}
					break;
				}
				case mCheck:
				{
					BitPos = (BitPos + 7) & ~7L;
					int Check = (bits(8) << 24) | (bits(8) << 16) | (bits(8) << 8) | bits(8);
					if (Check != Adler)
						throw new DataError("incorrect data check");
					Mode = mDone;
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Sets up Strm[0] for inflate. Version must be a zlib version of the same major number as
	 * SBZCommonUnit.zlibVersion; StreamSize is not used.
	 */
	public static int inflateInit2_(TZStreamRec[] Strm, int WindowBits, byte[] Version, int StreamSize)
	{
		if ((Version == null) || (Version.length == 0) || (Version[0] != SBZCommonUnit.zlibVersion()[0]))
			return SBZCommonUnit.Z_VERSION_ERROR;
		if (Strm[0] == null)
			return SBZCommonUnit.Z_STREAM_ERROR;
		int W = Math.abs(WindowBits);
		if ((W < 8) || (W > SBZCommonUnit.MAX_WBITS))
			return SBZCommonUnit.Z_STREAM_ERROR;
		TInflateState S = new TInflateState();
		S.Wrap = WindowBits > 0;
		S.Deflate64 = W == SBZCommonUnit.MAX_WBITS;
		S.Mode = S.Wrap ? mHead : mBlock;
		S.Window = new byte[S.Deflate64 ? 65536 : 32768];
		S.WinMask = S.Window.length - 1;
		Strm[0].state = S;
		Strm[0].total_in = 0;
		Strm[0].total_out = 0;
		Strm[0].msg = "";
		Strm[0].adler = 1;
		return SBZCommonUnit.Z_OK;
	}

	/**
	 * Takes all of avail_in and hands out as much decoded data as avail_out allows. Returns Z_OK
	 * after progress, Z_STREAM_END once the end of the data has been handed out, Z_BUF_ERROR when
	 * nothing could be done, Z_DATA_ERROR (with msg) on corrupt data. Flush is not used.
	 */
	public static int inflate(TZStreamRec[] Strm, int Flush)
	{
		TZStreamRec Z = Strm[0];
		if ((Z == null) || !(Z.state instanceof TInflateState))
			return SBZCommonUnit.Z_STREAM_ERROR;
		TInflateState S = (TInflateState)Z.state;
		boolean Progress = false;
		if ((Z.avail_in > 0) && (S.Mode == mDone))
		{
			// input after the end of the data is taken and dropped
			Z.next_in_index += Z.avail_in;
			Z.total_in += Z.avail_in;
			Z.avail_in = 0;
		}
		if (Z.avail_in > 0)
		{
			int Used = (int)(S.BitPos >>> 3);
			int Keep = S.InLen - Used;
			if (Keep + Z.avail_in > S.In.length)
			{
				byte[] NewIn = new byte[Math.max(Keep + Z.avail_in, S.In.length * 2)];
				System.arraycopy(S.In, Used, NewIn, 0, Keep);
				S.In = NewIn;
			}
			else
				System.arraycopy(S.In, Used, S.In, 0, Keep);
			S.BitPos -= (long)Used << 3;
			System.arraycopy(Z.next_in, Z.next_in_index, S.In, Keep, Z.avail_in);
			S.InLen = Keep + Z.avail_in;
			Z.next_in_index += Z.avail_in;
			Z.total_in += Z.avail_in;
			Z.avail_in = 0;
			Progress = true;
		}
		try
		{
			while ((S.Mode != mDone) && (S.PendLen <= Z.avail_out))
			{
				long Saved = S.BitPos;
				long OutBefore = S.OutTotal;
				try
				{
					S.step();
				}
				catch (NeedInput e)
				{
					S.BitPos = Saved;
					break;
				}
				int Added = (int)(S.OutTotal - OutBefore);
				if (S.Wrap && (Added > 0))
					S.Adler = SBZCommonUnit.adler32(S.Adler, S.Pending, S.PendStart + S.PendLen - Added, Added);
			}
		}
		catch (DataError e)
		{
			Z.msg = e.getMessage();
			return SBZCommonUnit.Z_DATA_ERROR;
		}
		int N = Math.min(S.PendLen, Z.avail_out);
		if (N > 0)
		{
			System.arraycopy(S.Pending, S.PendStart, Z.next_out, Z.next_out_index, N);
			Z.next_out_index += N;
			Z.avail_out -= N;
			Z.total_out += N;
			S.PendStart += N;
			S.PendLen -= N;
			if (S.PendLen == 0)
				S.PendStart = 0;
			Progress = true;
		}
		Z.adler = S.Adler;
		if ((S.Mode == mDone) && (S.PendLen == 0))
			return SBZCommonUnit.Z_STREAM_END;
		return Progress ? SBZCommonUnit.Z_OK : SBZCommonUnit.Z_BUF_ERROR;
	}

	public static int inflateEnd(TZStreamRec[] Strm)
	{
		if (Strm[0] == null)
			return SBZCommonUnit.Z_STREAM_ERROR;
		Strm[0].state = null;
		return SBZCommonUnit.Z_OK;
	}
}
