/*
 * Compresses data into raw deflate or gzip output, or inflates raw deflate or gzip input that
 * arrives in pieces of any size. initialize chooses the direction and opens the codec. For gzip
 * input, decodeData first runs skipHeader, which feeds buffered bytes through skipGZHeader one
 * stage at a time until the header is passed, and hands the remaining bytes to inflate. encodeData
 * writes a gzip header on its first call when gzipping, compresses each chunk, and on a call with
 * Size 0 finalizes the stream and appends the CRC32 and length trailer. reset and Destroy end
 * whichever codec is open, and the gzip flag and compression level are plain fields read at
 * initialize or per call.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZCommonUnit;
import ObnoRix.Base.SBZUncompressUnit;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TZStreamRec;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.system;

/*
 *  Implements low-level data compression / decompression
 */
public class TElSAMLCompressedProcessor extends TSBBaseObject
{
	protected long FBytesEncoded;
	protected boolean FIsEncoder;
	/**
	 * Inflate stream state, created by initialize only in decoder mode.
	 */
	protected TZStreamRec FZLibStream;
	/**
	 * Compressed input received but not yet consumed by inflate, carried over between decodeData
	 * calls.
	 */
	protected byte[] FZLibBuffer;
	/**
	 * Flag byte from the gzip header; skipGZHeader clears each optional-field bit once that field
	 * is consumed, so the bits still set name the fields left to skip.
	 */
	protected byte FGZipFlags;
	/**
	 * Stage reached in the gzip header, kept across decodeData calls; parsing is complete when its
	 * ordinal is 9.
	 */
	protected TSAMLGZHeaderSkipped FGZHeaderSkipped;
	protected int FGZSkipBytes;
	/**
	 * Header bytes held by skipHeader while the current stage needs more bytes than have arrived.
	 */
	protected byte[] FGZBuffer;

	/**
	 * initialize on an already initialized object calls reset, which sets this back to false, so
	 * set it after initialize when re-initializing.
	 */
	protected boolean FGZipped;
	protected boolean FDeflated;
	/**
	 * Handed to the compressor in initialize, so a change takes effect only at the next
	 * initialize.
	 */
	protected int FCompLevel;
	/**
	 * FInitialized means a codec is open; FFinalized means it has already been ended and must not
	 * be ended again.
	 */
	protected boolean FInitialized;
	protected boolean FFinalized;
	// used for deflate encoding
	protected boolean FFirstCall;
	/**
	 * Running CRC32 of the uncompressed input for the gzip trailer, started at all ones and
	 * inverted when the trailer is written.
	 */
	protected int FCRC32Res;
	/**
	 * Count of uncompressed bytes for the gzip trailer, written as a 32-bit little-endian value.
	 */
	protected int FSize;
	/**
	 * Compression context, used only in encoder mode.
	 */
	protected TZlibContext FCtx = new TZlibContext();;

	/**
	 * Advances the gzip header parser by at most one stage and returns the stage reached.
	 * Processed gets the number of bytes consumed from the front of Buffer. ToSkip gets 0; an extra
	 * field is consumed here once it is buffered in full. If too few bytes are available, the stage is
	 * returned unchanged with Processed 0.
	 */
	protected final TSAMLGZHeaderSkipped skipGZHeader(byte[] Buffer, int[] Processed, int[] ToSkip, TSAMLGZHeaderSkipped GZSkipped)
	{
		TSAMLGZHeaderSkipped Result = TSAMLGZHeaderSkipped.gzNone;
		int Size = 0;
		int pos = 0;
		byte[] buf = new byte[0];
		buf = Buffer;
		Size = ((Buffer) == null ? 0 : (Buffer != null ? Buffer.length : 0));
		Processed[0] = 0;
		Result = GZSkipped;
		ToSkip[0] = 0;
		// The case number is the ordinal of the stage already passed, and each case parses the
		// header part that follows it.
		switch (GZSkipped.fpcOrdinal())
		{
			case 0:
			{
				// magic bytes
				if (Size > 1)
				{
					// Bytes are masked with 0xFF because Java bytes are signed, so 0x8b would
					// otherwise read as -117.
					if ((buf[0] & 0xFF) != 0x1f || (buf[1] & 0xFF) != 0x8b)
						throw new EElSAMLError("Invalid GZIP header.");

					Result = TSAMLGZHeaderSkipped.gzMagic; Processed[0] = 2;
				}
				break;
			}
			
			// Only one byte is needed, and skipHeader calls this only with a non-empty buffer, so
			// buf[0] exists.
			case 1:
			{
				// compression method
				if ((buf[0] & 0xFF) != 8)
					throw new EElSAMLError("Invalid GZIP header.");

				Result = TSAMLGZHeaderSkipped.gzMethod; Processed[0] = 1;
				break;
			}
			
			case 2:
			{
				// flags; the reserved bits must be zero
				FGZipFlags = (byte)(buf[0] & 0xFF);
				if ((buf[0] & 0xFF & 0xE0) != 0)
					throw new EElSAMLError("Invalid GZIP header.");

				Result = TSAMLGZHeaderSkipped.gzFlags; Processed[0] = 1;
				break;
			}
			
			case 3:
			{
				// modification time, extra flags and OS code
				if (Size > 6)
				{
					Result = TSAMLGZHeaderSkipped.gzTimeXFlagsOSCode; Processed[0] = 6;
				}
				break;
			}
			
			case 4:
			{
				// optional fields announced by the flags
				if ((FGZipFlags & 0xFF & SBXMLSAMLBind.EXTRA_FIELD) != 0)
				{
					if (Size >= 2)
					{
						// The length is little-endian 16-bit: bytes 0x05 0x00 give ExtraLen 5, so
						// the field is consumed in one step once 7 bytes are buffered.
						int ExtraLen = ((buf[1] & 0xFF) << 8) + (buf[0] & 0xFF);
						if (Size >= 2 + ExtraLen)
						{
							Processed[0] = 2 + ExtraLen; Result = TSAMLGZHeaderSkipped.gzTimeXFlagsOSCode;
							FGZipFlags = (byte)(FGZipFlags & 0xFF & ~SBXMLSAMLBind.EXTRA_FIELD & 0xFF);
						}
					}
				}
				else
				{
					if ((FGZipFlags & 0xFF & SBXMLSAMLBind.ORIG_NAME) != 0)
					{
						pos = SBXMLSAMLBind.findZero(Buffer, 0);
						// If findZero reports a position other than Size, the name ends inside the
						// buffer and is consumed with its terminator. Otherwise the whole buffer
						// is consumed and the flag is kept, so the scan continues in the next
						// bytes.
						if (Size != pos)
						{
							Processed[0] = pos + 1;
							FGZipFlags = (byte)(FGZipFlags & 0xFF & ~SBXMLSAMLBind.ORIG_NAME & 0xFF);
						}
						else
						{
							Processed[0] = Size;
						}
						Result = TSAMLGZHeaderSkipped.gzTimeXFlagsOSCode;
					}
					else
					{
						if ((FGZipFlags & 0xFF & SBXMLSAMLBind.COMMENT) != 0)
						{
							pos = SBXMLSAMLBind.findZero(Buffer, 0);
							if (Size != pos)
							{
								Processed[0] = pos + 1;
								FGZipFlags = (byte)(FGZipFlags & 0xFF & ~SBXMLSAMLBind.COMMENT & 0xFF);
							}
							else
							{
								Processed[0] = Size;
							}
							Result = TSAMLGZHeaderSkipped.gzTimeXFlagsOSCode;
						}
						else
						{
							// The two header CRC bytes are consumed together once both are
							// buffered.
							if ((FGZipFlags & 0xFF & SBXMLSAMLBind.HEAD_CRC) != 0)
							{
								if (Size >= 2)
								{
									Processed[0] = 2;
									FGZipFlags = (byte)(FGZipFlags & 0xFF & ~SBXMLSAMLBind.HEAD_CRC & 0xFF);
									Result = TSAMLGZHeaderSkipped.gzAll;
								}
							}
							else
							{
								// No optional fields remain, so the header ends here and nothing
								// is consumed.
								Result = TSAMLGZHeaderSkipped.gzAll;
							}
						}
					}
				}
				break;
			}
			
		}
		return Result;
	}

	/**
	 * Moves as much of the gzip header as possible out of the chunk in Buffer[0] and keeps any
	 * partial header part in FGZBuffer between calls. Returns true once the header is fully
	 * passed, with Buffer[0] cut down to the bytes after it; otherwise Buffer[0] comes back empty.
	 */
	protected final boolean skipHeader(byte[][] Buffer)
	{
		boolean Result = false;
		int Processed = 0;
		int HttpProcessed = 0;
		int pos = 0;
		int Size = 0;
		Processed = 0;
		Size = ((Buffer[0]) == null ? 0 : (Buffer[0] != null ? Buffer[0].length : 0));
		pos = 0;
		// Each pass feeds FGZBuffer to skipGZHeader for one stage, and the loop stops when a stage
		// makes no progress or the header is done.
		while (FGZHeaderSkipped.fpcOrdinal() != 9)
		{
			// The chunk is appended only on the first pass; later passes parse what is left in
			// FGZBuffer.
			if (Processed == 0)
			{
				int AddSz = 0;
				AddSz = ((FGZBuffer) == null ? 0 : (FGZBuffer != null ? FGZBuffer.length : 0));
				FGZBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FGZBuffer, new byte[AddSz + Size], false, true);
				SBUtils.sbMove(Buffer[0], pos, FGZBuffer, AddSz, Size);
			}
			
			if (((FGZBuffer) == null ? 0 : (FGZBuffer != null ? FGZBuffer.length : 0)) <= 0)
				Processed = 0;
			else
			{
				int[] tmpPtr0=new int[1];
				tmpPtr0[0]=Processed;
				int[] tmpPtr1=new int[1];
				tmpPtr1[0]=FGZSkipBytes;
				TSAMLGZHeaderSkipped tmpPtr2=skipGZHeader(FGZBuffer, tmpPtr0, tmpPtr1, FGZHeaderSkipped);
				Processed=tmpPtr0[0];
				FGZSkipBytes=tmpPtr1[0];
				FGZHeaderSkipped = tmpPtr2;
			}
			if (Processed != 0 || FGZHeaderSkipped.fpcOrdinal() == 9)
			{
				// FGZBuffer holds earlier leftovers followed by the Size unconsumed bytes of this
				// chunk, so subtracting the leftovers gives how many consumed bytes came from the
				// chunk. Example: 3 leftover bytes plus a 10-byte chunk make 13; consuming 6 gives
				// 6 - (13 - 10) = 3, so pos becomes 3 and Size 7.
				HttpProcessed = Processed - (((FGZBuffer) == null ? 0 : (FGZBuffer != null ? FGZBuffer.length : 0)) - Size);
				SBUtils.sbMove(FGZBuffer, Processed, FGZBuffer, 0, ((FGZBuffer) == null ? 0 : (FGZBuffer != null ? FGZBuffer.length : 0)) - Processed);
				FGZBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FGZBuffer, new byte[((FGZBuffer) == null ? 0 : (FGZBuffer != null ? FGZBuffer.length : 0)) - Processed], false, true);
				if (HttpProcessed > 0)
				{
					Size -= HttpProcessed;
					pos += HttpProcessed;
				}
				
			}
			else
			{
				// No progress was made; the remaining chunk bytes already sit in FGZBuffer, so
				// none are returned to the caller.
				pos = 0;
				Size = 0;
			}
			
			if (Processed == 0)
				break;
		}
		if (FGZHeaderSkipped.fpcOrdinal() != 9)
			Result = false;
		else
			Result = true;
		// Keeps the last Size bytes of the chunk, the data after the header, at the front of
		// Buffer[0].
		SBUtils.sbMove(Buffer[0], ((Buffer[0]) == null ? 0 : (Buffer[0] != null ? Buffer[0].length : 0)) - Size, Buffer[0], 0, Size);
		Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(Buffer[0], new byte[Size], false, true);
		return Result;
	}

	/**
	 * FFinalized starts true, so nothing counts as an open codec before initialize.
	 */
	public TElSAMLCompressedProcessor()
	{
		FInitialized = false;
		FFinalized = true;
	}

	@Override
	public void Destroy()
	{
		int Sz = 0;
		byte[] Buf = new byte[0];
		// reset ends any open codec and clears FInitialized before the buffers are released.
		// Exceptions from ending the codec go to defaultExceptionHandler, which decides whether to
		// rethrow.
		reset();
		try
		{
			if (FInitialized)
			{
				FInitialized = false;
				if (!FFinalized)
				{
					if (FIsEncoder)
					{
						Sz = 65535;
						Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
						byte[][] tmpPtr0=new byte[1][];
						system.fpc_initialize_array_dynarr(tmpPtr0, 0);
						tmpPtr0[0]=Buf;
						int[] tmpPtr1=new int[1];
						tmpPtr1[0]=Sz;
						SBZlib.finalizeCompressionEx(FCtx, tmpPtr0, tmpPtr1);
						Buf=tmpPtr0[0];
						Sz=tmpPtr1[0];
					}
					else
					{
						{ TZStreamRec[] tmpObj=new TZStreamRec[1]; tmpObj[0]=FZLibStream; SBZUncompressUnit.inflateEnd(tmpObj); FZLibStream=tmpObj[0]; }

					}
					
				}
				
			}
			
		}
		catch (java.lang.Exception ex) { if(SBUtils.defaultExceptionHandler(ex)) throw ex; }
		
		byte[][] tmpPtr2=new byte[1][];
		system.fpc_initialize_array_dynarr(tmpPtr2, 0);
		tmpPtr2[0]=FGZBuffer;
		SBUtils.releaseArray(tmpPtr2);
		FGZBuffer=tmpPtr2[0];
		byte[][] tmpPtr3=new byte[1][];
		system.fpc_initialize_array_dynarr(tmpPtr3, 0);
		tmpPtr3[0]=FZLibBuffer;
		SBUtils.releaseArray(tmpPtr3);
		FZLibBuffer=tmpPtr3[0];
		super.Destroy();
	}

	/**
	 * Call it after setCompressionLevel so that level is used. On an open object it first ends the
	 * old codec through reset, which also clears FGZipped and FDeflated.
	 */
	public final void initialize(boolean AsEncoder)
	{
		if (FInitialized)
			reset();
		FIsEncoder = AsEncoder;
		FGZHeaderSkipped = TSAMLGZHeaderSkipped.gzNone;
		FZLibBuffer = new byte[0];
		FGZBuffer = new byte[0];
		if (!FIsEncoder)
		{
			// The inflate stream is opened with window bits -15, which in zlib means raw deflate
			// with no zlib wrapper, so gzip framing is removed by skipHeader instead.
			FZLibStream = new TZStreamRec();

			{ TZStreamRec[] tmpObj=new TZStreamRec[1]; tmpObj[0]=FZLibStream; SBZUncompressUnit.inflateInit2_(tmpObj, -15, SBZCommonUnit.zlibVersion(), 4); FZLibStream=tmpObj[0]; }


		}
		else
		{
			SBZlib.initializeCompressionEx(FCtx, FCompLevel, 15);
			FFirstCall = true;
			FCRC32Res = 0xFFFFFFFF;
			FSize = 0;
		}
		FInitialized = true;
		FFinalized = false;
	}

	/**
	 * Clears the buffers, header progress, gzip and deflate settings and the encoder's CRC state,
	 * then ends the open codec once. A compressor is finalized into a 65535-byte scratch buffer
	 * whose output is discarded.
	 */
	public final void reset()
	{
		int Sz = 0;
		byte[] Buf = new byte[0];
		FGZBuffer = new byte[0];
		FZLibBuffer = new byte[0];
		FGZipped = false;
		FDeflated = false;
		FGZHeaderSkipped = TSAMLGZHeaderSkipped.gzNone;
		FGZSkipBytes = 0;

		// used for deflate encoding
		FFirstCall = true;
		FCRC32Res = 0xFFFFFFFF;
		FSize = 0;
		if (FInitialized)
		{
			FInitialized = false;
			if (!FFinalized)
			{
				if (FIsEncoder)
				{
					Sz = 65535;
					Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true);
					byte[][] tmpPtr0=new byte[1][];
					system.fpc_initialize_array_dynarr(tmpPtr0, 0);
					tmpPtr0[0]=Buf;
					int[] tmpPtr1=new int[1];
					tmpPtr1[0]=Sz;
					SBZlib.finalizeCompressionEx(FCtx, tmpPtr0, tmpPtr1);
					Buf=tmpPtr0[0];
					Sz=tmpPtr1[0];
				}
				else
				{
					{ TZStreamRec[] tmpObj=new TZStreamRec[1]; tmpObj[0]=FZLibStream; SBZUncompressUnit.inflateEnd(tmpObj); FZLibStream=tmpObj[0]; }

				}
				
				FFinalized = true;
			}
			
		}
		
	}

	/**
	 * Inflates one chunk and returns the output it yields; input that inflate did not consume
	 * stays in FZLibBuffer and is placed before the next chunk. Returns empty while a gzip header
	 * is incomplete, or when the chunk is empty after header removal, and in that case held input
	 * waits for a later non-empty chunk.
	 */
	public final byte[] decodeData(byte[] Buffer, int Position, int Size, int[] Processed, TSBBoolean EndReached)
	{
		byte[] Result = new byte[0];
		int OldSize = 0;
		int BufInc = 0;
		byte[] OutBuf = new byte[0];
		byte[] InBuf = new byte[0];
		int InflateRes = 0;
		if (TSBBoolean.not(EndReached))
			TSBBoolean.assign(false).fpcDeepCopy(EndReached);

		Processed[0] = 0;
		InBuf = SBStrUtils.sbCopy(Buffer, Position, Size);
		if (FGZipped)
		{
			byte[][] tmpPtr0=new byte[1][];
			system.fpc_initialize_array_dynarr(tmpPtr0, 0);
			tmpPtr0[0]=InBuf;
			Boolean tmpPtr1=skipHeader(tmpPtr0);
			InBuf=tmpPtr0[0];
			if (!tmpPtr1)
				return Result;
			
		}
		
		if (((InBuf) == null ? 0 : (InBuf != null ? InBuf.length : 0)) == 0)
			return Result;

		Result = new byte[0];
		OldSize = ((FZLibBuffer) == null ? 0 : (FZLibBuffer != null ? FZLibBuffer.length : 0));
		FZLibBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FZLibBuffer, new byte[((FZLibBuffer) == null ? 0 : (FZLibBuffer != null ? FZLibBuffer.length : 0)) + ((InBuf) == null ? 0 : (InBuf != null ? InBuf.length : 0))], false, true);
		SBUtils.sbMove(InBuf, 0, FZLibBuffer, OldSize, (InBuf) == null ? 0 : (InBuf != null ? InBuf.length : 0));
		BufInc = 131072; // 128 Kb initial buffer
		OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[BufInc], false, true);
		// The whole pending buffer, earlier leftovers plus this chunk, is offered to inflate.
		this.FZLibStream.next_in = this.FZLibBuffer;
		this.FZLibStream.next_in_index = 0;
		FZLibStream.avail_in = (FZLibBuffer) == null ? 0 : (FZLibBuffer != null ? FZLibBuffer.length : 0);
		FZLibStream.next_out = OutBuf;
		FZLibStream.next_out_index = 0;
		FZLibStream.avail_out = BufInc;
		do
		{
			{ TZStreamRec[] tmpObj=new TZStreamRec[1]; tmpObj[0]=FZLibStream; InflateRes=SBZUncompressUnit.inflate(tmpObj, 2); FZLibStream=tmpObj[0]; }

			// 0 is Z_OK, 1 is Z_STREAM_END
			if ((InflateRes == 0) || (InflateRes == 1))
				if (((OutBuf) == null ? 0 : (OutBuf != null ? OutBuf.length : 0)) > FZLibStream.avail_out)
				{
					// something inflated
					OldSize = ((Result) == null ? 0 : (Result != null ? Result.length : 0));
					Result = (byte[])system.fpc_setlength_dynarr_generic(Result, new byte[OldSize + ((OutBuf) == null ? 0 : (OutBuf != null ? OutBuf.length : 0)) - FZLibStream.avail_out], false, true);
					SBUtils.sbMove(OutBuf, 0, Result, OldSize, ((OutBuf) == null ? 0 : (OutBuf != null ? OutBuf.length : 0)) - FZLibStream.avail_out);
				}
				
			// After each inflate call the unconsumed tail, the last avail_in bytes, is moved to
			// the front of FZLibBuffer, so the buffer always holds exactly the input not yet read.
			if (FZLibStream.avail_in <= 0)
				// out of input
				FZLibBuffer = new byte[0];
			else
			{
				// adjust
				SBUtils.sbMove(FZLibBuffer, ((FZLibBuffer) == null ? 0 : (FZLibBuffer != null ? FZLibBuffer.length : 0)) - FZLibStream.avail_in, FZLibBuffer, 0, FZLibStream.avail_in);
				FZLibBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FZLibBuffer, new byte[FZLibStream.avail_in], false, true);
			}
			
			// On result 0 with input left, the output space and input pointer are reset to the
			// compacted buffer for another round. The loop ends on stream end, on any other
			// result, or when input runs out.
			if (InflateRes == 0)
			{
				if (FZLibStream.avail_in <= 0)
				{
					FZLibBuffer = new byte[0];
				}
				else
				{
					// reload
					FZLibStream.next_out = OutBuf;
					FZLibStream.avail_out = BufInc;
					FZLibStream.next_out_index = 0;
					this.FZLibStream.next_in = this.FZLibBuffer;
					this.FZLibStream.next_in_index = 0;
				}
			}
			
		}
		while (!(((InflateRes != 0) || (FZLibStream.avail_in == 0))));
		byte[][] tmpPtr2=new byte[1][];
		system.fpc_initialize_array_dynarr(tmpPtr2, 0);
		tmpPtr2[0]=OutBuf;
		SBUtils.releaseArray(tmpPtr2);
		OutBuf=tmpPtr2[0];
		byte[][] tmpPtr3=new byte[1][];
		system.fpc_initialize_array_dynarr(tmpPtr3, 0);
		tmpPtr3[0]=InBuf;
		SBUtils.releaseArray(tmpPtr3);
		InBuf=tmpPtr3[0];
		// Any result other than 0 or 1 throws, and output gathered so far in this call is dropped.
		if ((InflateRes != 0) && (InflateRes != 1))
			throw new EElSAMLError("Cannot inflate compressed data.");

		if (TSBBoolean.not(EndReached))
			TSBBoolean.assign(InflateRes == 1).fpcDeepCopy(EndReached);
		// total_out is the stream's running count since initialize, so Processed also covers
		// output from earlier calls, not just this Result.
		Processed[0] = FZLibStream.total_out;
		return Result;
	}

	/**
	 * Compresses one chunk and returns the bytes to emit, and a call with Size 0 ends the stream.
	 * With gzip on, the first call emits the 10-byte header, and the closing call adds an 8-byte
	 * trailer of CRC32 and length, both little-endian.
	 */
	public final byte[] encodeData(byte[] Buffer, int Position, int Size)
	{
		byte[] Result = new byte[0];
		TSBXMLSAMLBindEncodeDataVars auxVars = new TSBXMLSAMLBindEncodeDataVars();

		int OldSize = 0;
		int Sz = 0;
		byte[] OutBuf = new byte[0];
		byte[] InBuf = new byte[0];
		InBuf = SBUtils.emptyArray();Result = SBUtils.emptyArray();
		try
		{
			if (Size == 0)
			{ // no more data
				if (!FFirstCall)
				{
					// Data has already been passed in, so the compressor is finalized into a
					// 65535-byte buffer; Sz comes back as the used length and the array is cut to
					// it.
					Sz = 65535;
					Result = (byte[])system.fpc_setlength_dynarr_generic(Result, new byte[Sz], false, true);
					byte[][] tmpPtr0=new byte[1][];
					system.fpc_initialize_array_dynarr(tmpPtr0, 0);
					tmpPtr0[0]=Result;
					int[] tmpPtr1=new int[1];
					tmpPtr1[0]=Sz;
					SBZlib.finalizeCompressionEx(FCtx, tmpPtr0, tmpPtr1);
					Result=tmpPtr0[0];
					Sz=tmpPtr1[0];
					FFinalized = true;
					Result = (byte[])system.fpc_setlength_dynarr_generic(Result, new byte[Sz], false, true);
					if (FGZipped)
					{
						Result = (byte[])system.fpc_setlength_dynarr_generic(Result, new byte[Sz + 8], false, true);
						// have to finalize footer
						// need to finalize CRC32
						FCRC32Res = FCRC32Res ^ 0xFFFFFFFF;
						SBUtils.sbMove(SBUtils.getByteArrayFromDWordLE(FCRC32Res), 0, Result, Sz, 4);
						// and size
						SBUtils.sbMove(SBUtils.getByteArrayFromDWordLE(FSize), 0, Result, Sz + 4, 4);
					}
					
				}
				else if (FGZipped)
				{
					// Size 0 on the very first call with gzip on produces only the header. The
					// stream is not finalized, and because FFirstCall is cleared below, the next
					// Size 0 call finalizes it.
					Result = (byte[])system.fpc_setlength_dynarr_generic(Result, new byte[10], false, true);
					// Header bytes: magic 1f 8b, method 8 (deflate), no flags, zero modification
					// time, zero extra flags, and OS byte 0xFF (unknown).
					Result[0] = 0x1f;
					Result[1] = (byte)0x8b;
					Result[2] = 8;
					Result[3] = 0;
					Result[4] = 0;
					Result[5] = 0;
					Result[6] = 0;
					Result[7] = 0;
					Result[8] = 0;
					Result[9] = (byte)-1;
				}
				
			}
			else
			{
				InBuf = SBStrUtils.sbCopy(Buffer, Position, Size);
				if (((InBuf) == null ? 0 : (InBuf != null ? InBuf.length : 0)) != 0)
				{
					Result = new byte[0];
					if (FGZipped)
					{
						// CRC and length are taken over the uncompressed bytes, before
						// compressing.
						FCRC32Res = SBCRC.crc32(InBuf, 0, ((InBuf) == null ? 0 : (InBuf != null ? InBuf.length : 0)), FCRC32Res);
						FSize += (InBuf) == null ? 0 : (InBuf != null ? InBuf.length : 0);
						if (FFirstCall)
						{
							Result = (byte[])system.fpc_setlength_dynarr_generic(Result, new byte[10], false, true);
							Result[0] = 0x1f;
							Result[1] = (byte)0x8b;
							Result[2] = 8;
							Result[3] = 0;
							Result[4] = 0;
							Result[5] = 0;
							Result[6] = 0;
							Result[7] = 0;
							Result[8] = 0;
							Result[9] = (byte)-1;
						}
						
					}
					
					// encode data
					Sz = outputEstimation(auxVars, ((InBuf) == null ? 0 : (InBuf != null ? InBuf.length : 0)));
					OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[Sz], false, true);
					byte[][] tmpPtr0=new byte[1][];
					system.fpc_initialize_array_dynarr(tmpPtr0, 0);
					tmpPtr0[0]=OutBuf;
					int[] tmpPtr1=new int[1];
					tmpPtr1[0]=Sz;
					SBZlib.compress(FCtx, InBuf, (InBuf) == null ? 0 : (InBuf != null ? InBuf.length : 0), tmpPtr0, tmpPtr1);
					OutBuf=tmpPtr0[0];
					Sz=tmpPtr1[0];
					OldSize = ((Result) == null ? 0 : (Result != null ? Result.length : 0));
					Result = (byte[])system.fpc_setlength_dynarr_generic(Result, new byte[OldSize + Sz], false, true);
					SBUtils.sbMove(OutBuf, 0, Result, OldSize, Sz);
				}
				
			}
			
		}
		catch (java.lang.Throwable ex)
		{
			byte[][] tmpPtr2=new byte[1][];
			system.fpc_initialize_array_dynarr(tmpPtr2, 0);
			tmpPtr2[0]=InBuf;
			byte[][] tmpPtr3=new byte[1][];
			system.fpc_initialize_array_dynarr(tmpPtr3, 0);
			tmpPtr3[0]=OutBuf;
			SBUtils.releaseArrays(tmpPtr2, tmpPtr3);
			InBuf=tmpPtr2[0];
			OutBuf=tmpPtr3[0];
			if (FFirstCall)
				FFirstCall = false;
			
			throw ex;
		}
		byte[][] tmpPtr2=new byte[1][];
		system.fpc_initialize_array_dynarr(tmpPtr2, 0);
		tmpPtr2[0]=InBuf;
		byte[][] tmpPtr3=new byte[1][];
		system.fpc_initialize_array_dynarr(tmpPtr3, 0);
		tmpPtr3[0]=OutBuf;
		SBUtils.releaseArrays(tmpPtr2, tmpPtr3);
		InBuf=tmpPtr2[0];
		OutBuf=tmpPtr3[0];
		// FFirstCall is cleared after every call, including one with Size 0 or one that throws, so
		// the header is written only on the first call after reset or initialize.
		if (FFirstCall)
			FFirstCall = false;
		
		return Result;
	}

	/**
	 * Output capacity for compressing Sz bytes: the input plus 1/4096 and 1/16384 of it plus 11.
	 * For 65536 input bytes that gives 65536 + 16 + 4 + 11 = 65567.
	 */
	public static final int outputEstimation(TSBXMLSAMLBindEncodeDataVars auxVars, int Sz)
	{
		int Result = 0;
		Result = Sz + (Sz >>> 12) + (Sz >>> 14) + 11;
		return Result;
	}

  public long getBytesEncoded()
  {
    return this.FBytesEncoded;
  }

  public boolean getDeflated()
  {
    return this.FDeflated;
  }

  public void setDeflated( boolean value )
  {
    this.FDeflated = value;
  }

  public boolean getGzipped()
  {
    return this.FGZipped;
  }

  public void setGzipped( boolean value )
  {
    this.FGZipped = value;
  }

  public int getCompressionLevel()
  {
    return this.FCompLevel;
  }

  public void setCompressionLevel( int value )
  {
    this.FCompLevel = value;
  }
	
};
