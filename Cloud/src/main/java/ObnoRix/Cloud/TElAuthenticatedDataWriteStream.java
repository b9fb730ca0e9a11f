/*
 * Presents a source stream, read from its current position, as a read-only stream whose output is
 * the source bytes plus keyed digests of fixed-size blocks. read pulls source data in chunks that
 * never cross a block boundary and feeds each chunk to a hash function keyed per block by the key
 * followed by the block number. Depending on the digest location, each digest is written after its
 * block, cached, or cached and then all are appended at the end. Bytes that do not fit the
 * caller's buffer go to a spool, which the next read empties first. Length and position report the
 * planned output size and the bytes delivered so far.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElAuthenticatedDataWriteStream extends TElStream
{
	TElStream FSourceStream;
	int FAlgorithm;
	long FBlockSize;
	int FDigestSize;
	TSBAuthenticatedDataDigestsLocation FDigestsLocation;
	byte[] FKey;
	/**
	 * Source bytes consumed so far; reads stop once it reaches FTotalIn.
	 */
	long FRead;
	/**
	 * Bytes handed to callers, reported as the position.
	 */
	long FWritten;
	/**
	 * Output already produced but not delivered because the caller's buffer was full.
	 */
	byte[] FSpool;
	long FTotalIn;
	/**
	 * Output length, including any digests that become part of the stream.
	 */
	long FTotalOut;
	boolean FFinalized;
	long FCurrBlockNumber;
	/**
	 * Bytes hashed into the current block; it stays zero when digests are off (location ordinal
	 * 0).
	 */
	long FCurrBlockDone;
	TElHashFunction FCurrBlockHF;
	TElHMACKeyMaterial FCurrBlockKey;
	/**
	 * Holds block digests only for location ordinals 1 and 3.
	 */
	TElByteArrayList FCachedDigests;
	protected TSBProgressEvent FOnProgress = new TSBProgressEvent();

	/* State of a single read call, shared with its helper routines */
	static final class ReadState
	{
		byte[] Buffer;
		/**
		 * Next index in the caller's buffer to fill.
		 */
		int Ptr;
		/**
		 * Bytes the caller still wants in this call.
		 */
		int DataLeft;
		TElAuthenticatedDataWriteStream self;
	}

	/**
	 * Takes up to Size bytes from the front of the spool and shrinks it. For a 10-byte spool and
	 * Size 4, it copies 4 bytes, moves the other 6 to the front and leaves a 6-byte spool; it
	 * returns zero when the spool is empty.
	 */
	final int readFromSpool(byte[] Buffer, int StartIndex, int Size)
	{
		int result = 0;
		result = SBUtils.min(Size, (FSpool != null ? FSpool.length : 0));
		SBUtils.sbMove((byte[])FSpool, 0, (byte[])Buffer, StartIndex, result);
		SBUtils.sbMove((byte[])FSpool, result, (byte[])FSpool, 0, ((FSpool != null ? FSpool.length : 0) - result));
		FSpool = (byte[])system.fpc_setlength_dynarr_generic(FSpool, new byte[(FSpool != null ? FSpool.length : 0) - result], (boolean)(false), (boolean)(true));
		return result;
	}
	
	/**
	 * Appends after the existing spool contents so that output order is kept.
	 */
	final void writeToSpool(byte[] Buffer, int StartIndex, int Size)
	{
		int OldLen = 0;
		OldLen = (FSpool != null ? FSpool.length : 0);
		FSpool = (byte[])system.fpc_setlength_dynarr_generic(FSpool, new byte[OldLen + Size], (boolean)(false), (boolean)(true));
		SBUtils.sbMove((byte[])Buffer, StartIndex, (byte[])FSpool, OldLen, Size);
	}
	
	/**
	 * Builds a distinct key for each block from the master key followed by the encoded block
	 * number, releasing the temporary encoding once it has been copied.
	 */
	final byte[] generateBlockKey(long BlockNum)
	{
		byte[] result = new byte[0];
		byte[] EncBlockNum = new byte[0];
		EncBlockNum = SBUtils.getByteArrayFromInt64BE((long)(BlockNum));
		result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[(FKey != null ? FKey.length : 0) + (EncBlockNum != null ? EncBlockNum.length : 0)], (boolean)(false), (boolean)(true));
		SBUtils.sbMove((byte[])FKey, 0, (byte[])result, 0, (FKey != null ? FKey.length : 0));
		SBUtils.sbMove((byte[])EncBlockNum, 0, (byte[])result, (FKey != null ? FKey.length : 0), (EncBlockNum != null ? EncBlockNum.length : 0));
		final byte[][] encBlockNumRef = new byte[1][];
		system.fpc_initialize_array_dynarr(encBlockNumRef, 0);
		encBlockNumRef[0] = EncBlockNum;
		SBUtils.releaseArray(encBlockNumRef);
		EncBlockNum = encBlockNumRef[0];
		return result;
	}
	
	/**
	 * StartBlockNumber is the number used in the first block's key. A Count of zero means all
	 * bytes remaining after the source's current position.
	 */
	public TElAuthenticatedDataWriteStream(TElStream SourceStream, int Algorithm, long BlockSize, int DigestSize, TSBAuthenticatedDataDigestsLocation DigestsLocation, byte[] Key, long StartBlockNumber, long Count, TElCustomCryptoProviderManager Manager)
	{
		super();
		int BlockCount = 0;
		FSourceStream = SourceStream;
		FAlgorithm = Algorithm;
		FBlockSize = BlockSize;
		// A DigestSize of zero takes the algorithm's full digest size, converting bits to bytes,
		// so a 256-bit digest gives 32.
		if (DigestSize == 0)
		FDigestSize = ((int)(TElHashFunction.getDigestSizeBits(TElHashFunction.class, (int)(Algorithm), null)) >>> 3);
		else
		FDigestSize = DigestSize;
		FDigestsLocation = DigestsLocation;
		FKey = Key;
		FRead = 0;
		FWritten = 0;
		FCurrBlockNumber = StartBlockNumber;
		FCurrBlockDone = 0;
		// The hash function is bound to this key material object once, and later blocks change the
		// key on the same object.
		FCurrBlockKey = new TElHMACKeyMaterial(null);
		FCurrBlockKey.setKey(generateBlockKey((long)(FCurrBlockNumber)));
		FCurrBlockHF = new TElHashFunction(FAlgorithm, (TElCustomCryptoProvider)(null));
		FCurrBlockHF.setKey(FCurrBlockKey);
		FSpool = new byte[0];
		// A nonzero Count is capped at the bytes left in the source.
		if (Count != 0)
		FTotalIn = SBUtils.min((long)(Count), (long)(SourceStream.getLength() - SourceStream.getPosition()));
		else
		FTotalIn = SourceStream.getLength() - SourceStream.getPosition();
		{
			// Ordinals 0 and 1 leave digests out of the output, so the output length equals the
			// input; ordinals 2 and 3 add one digest per block, counting a partial block as a
			// whole one.
			switch (FDigestsLocation.fpcOrdinal())
			{
				case 0 :
				
				case 1 :
				
				{
					FTotalOut = FTotalIn;
				}
				/* case */break;
				case 2 :
				
				case 3 :
				
				{
					/* digests become part of the output */
					BlockCount = (int)(((FTotalIn - 1) / BlockSize + 1));
					// With 100 input bytes, 64-byte blocks and 32-byte digests, BlockCount is
					// 99/64+1 = 2 and the length is 164. Empty input gives (-1)/64+1 = 1, one
					// digest, because Java division truncates toward zero.
					FTotalOut = FTotalIn + BlockCount * FDigestSize;
				}
				/* case */break;
			}
		}
		FFinalized = false;
		FCachedDigests = new TElByteArrayList();
	}
	
	/**
	 * Also frees the list returned by getCachedDigests, so callers must not use it afterwards.
	 */
	@Override
	public void Destroy()
	{
		Object[] __hfObj = new Object[]{ FCurrBlockHF };
		SBUtils.freeAndNil(__hfObj);
		FCurrBlockHF = (TElHashFunction)__hfObj[0];
		Object[] __keyObj = new Object[]{ FCurrBlockKey };
		SBUtils.freeAndNil(__keyObj);
		FCurrBlockKey = (TElHMACKeyMaterial)__keyObj[0];
		Object[] __digestsObj = new Object[]{ FCachedDigests };
		SBUtils.freeAndNil(__digestsObj);
		FCachedDigests = (TElByteArrayList)__digestsObj[0];
		final byte[][] __spoolArr = new byte[1][];
		system.fpc_initialize_array_dynarr(__spoolArr, 0);
		__spoolArr[0] = FSpool;
		SBUtils.releaseArray(__spoolArr);
		FSpool = __spoolArr[0];
		final byte[][] __keyArr = new byte[1][];
		system.fpc_initialize_array_dynarr(__keyArr, 0);
		__keyArr[0] = FKey;
		SBUtils.releaseArray(__keyArr);
		FKey = __keyArr[0];
		super.Destroy();
	}
	
	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		byte[] Buf = new byte[32768];
		TSBBoolean Cancel = new TSBBoolean();
		ReadState state = new ReadState();
		byte[] Tmp = new byte[0];
		byte[] Digest = new byte[0];
		int result = 0;
		state.Buffer = Buffer;
		state.self = this;
		int Len = 0;
		int MaxRead = 0;
		long BlockBytesLeft = 0;
		result = 0;
		// Once the stream is finalized, only spooled bytes remain to deliver.
		if (FFinalized && (FSpool != null ? FSpool.length : 0) == 0)
		return result;
		state.DataLeft = Count;
		state.Ptr = Offset;
		// Spooled bytes come first so that output stays in order.
		Len = state.self.readFromSpool((byte[])state.Buffer, state.Ptr, state.DataLeft);
		state.Ptr += Len;
		state.DataLeft -= Len;
		state.self.FWritten += Len;
		result += Len;
		while (state.DataLeft > 0)
		{
			// A chunk stops at the end of the current block so that each digest covers exactly one
			// block; without digests, blocks are not tracked.
			if (state.self.FDigestsLocation.fpcOrdinal() == 0)
			BlockBytesLeft = 32768;
			else
			BlockBytesLeft = state.self.FBlockSize - state.self.FCurrBlockDone;
			// The chunk is the smallest of the unread input, the 32768-byte buffer and the bytes
			// left in the block. With 64-byte blocks and 10 bytes already hashed, it reads at most
			// 54.
			MaxRead = (int)(SBUtils.min((long)(SBUtils.min((long)(state.self.FTotalIn - state.self.FRead), (long)(((long)(32768))))), (long)(BlockBytesLeft)));
			Len = state.self.FSourceStream.read((byte[])Buf, 0, MaxRead);
			state.self.FRead += Len;
			// Cancel is cleared before each progress callback, which may set it to abort the read
			// with an exception.
			TSBBoolean.assign((boolean)(false)).fpcDeepCopy((TSBBoolean)(Cancel));
			if (((TSBProgressEvent)state.self.FOnProgress).method.code != null)
			((TSBProgressEvent)state.self.FOnProgress).invoke(state.self, (long)(state.self.FTotalIn), (long)(state.self.FRead), (TSBBoolean)(Cancel));
			if (TSBBoolean.assign(Cancel))
			throw new EElAuthenticatedDataWriteStreamError((String)("Cancelled by user"));
			// A read of zero bytes, as when MaxRead has fallen to zero after all FTotalIn bytes
			// were read, finalizes the stream.
			if (Len <= 0)
			{
				if (Len == 0 && !state.self.FFinalized)
				{
					// Closes a trailing partial block. It is skipped when the data ended exactly
					// on a block boundary, because that digest was already produced. Empty data
					// placed inline or appended still gets the digest of one empty block, as the
					// length above counts it.
					if (state.self.FDigestsLocation.fpcOrdinal() != 0 && (state.self.FCurrBlockDone > 0 || state.self.FTotalIn == 0 && state.self.FDigestsLocation.fpcOrdinal() >= 2))
					{
						Tmp = state.self.FCurrBlockHF.finish();
						Digest = truncateDigest((ReadState)(state),(byte[])(Tmp));
						final byte[][] tmpRef = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpRef, 0);
						tmpRef[0] = Tmp;
						SBUtils.releaseArray(tmpRef);
						Tmp = tmpRef[0];
						if (state.self.FDigestsLocation.fpcOrdinal() != 2)
						state.self.FCachedDigests.add((byte[])Digest);
						else
						{
							int[] resultRef = new int[]{ result };
							writeToOutput((ReadState)(state),(byte[])(Digest), 0, (Digest != null ? Digest.length : 0), resultRef);
							result = resultRef[0];
						}
						state.self.FCurrBlockHF.reset();
						state.self.FCurrBlockDone = 0;
					}
					// Appended placement writes every cached digest, in block order, after all the
					// data; whatever does not fit is spooled.
					if (state.self.FDigestsLocation.fpcOrdinal() == 3)
					{
						for (int i = 0, __end_i = (state.self.FCachedDigests.getCount() - 1) - 0 + 1; i < __end_i; i++)
						{
							Digest = (byte[])(state.self.FCachedDigests.getItem((i + 0)));
							int[] resultRef = new int[]{ result };
							writeToOutput((ReadState)(state),(byte[])(Digest), 0, (Digest != null ? Digest.length : 0), resultRef);
							result = resultRef[0];
						}
					}
					state.self.FFinalized = true;
					break;
				}
				else
				if (state.self.FFinalized)
				break;
			}
			else
			{
				// Each chunk is hashed and copied out before its block can close, so a block's
				// digest always follows its data.
				state.self.FCurrBlockHF.update((byte[])Buf,0,Len);
				int[] __dataRes = new int[]{ result };
				writeToOutput((ReadState)(state),(byte[])(Buf), 0, Len, __dataRes);
				result = __dataRes[0];
				if (state.self.FDigestsLocation.fpcOrdinal() != 0)
				{
					state.self.FCurrBlockDone += Len;
					// A block closes when it is full or, for ordinal 1 only, when the source is at
					// its end.
					if (state.self.FBlockSize == state.self.FCurrBlockDone || state.self.FDigestsLocation.fpcOrdinal() == 1 && state.self.FSourceStream.getLength() == state.self.FSourceStream.getPosition())
					{
						Tmp = state.self.FCurrBlockHF.finish();
						Digest = truncateDigest((ReadState)(state),(byte[])(Tmp));
						final byte[][] tmpRef = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpRef, 0);
						tmpRef[0] = Tmp;
						SBUtils.releaseArray(tmpRef);
						Tmp = tmpRef[0];
						// Inline placement (ordinal 2) writes the digest straight after its block;
						// ordinals 1 and 3 keep it in the list.
						if (state.self.FDigestsLocation.fpcOrdinal() != 2)
						state.self.FCachedDigests.add((byte[])Digest);
						else
						{
							int[] resultRef = new int[]{ result };
							writeToOutput((ReadState)(state),(byte[])(Digest), 0, (Digest != null ? Digest.length : 0), resultRef);
							result = resultRef[0];
						}
						// The next block uses the next number in its key, which is set on the
						// shared key object before the hash restarts.
						state.self.FCurrBlockNumber++;
						state.self.FCurrBlockKey.setKey(state.self.generateBlockKey((long)(state.self.FCurrBlockNumber)));
						state.self.FCurrBlockHF.reset();
						state.self.FCurrBlockDone = 0;
						// Ordinal 1 finalizes as soon as the source is exhausted, without waiting
						// for a zero-length read.
						if (state.self.FDigestsLocation.fpcOrdinal() == 1 && state.self.FSourceStream.getLength() == state.self.FSourceStream.getPosition())
						{
							state.self.FFinalized = true;
							break;
						}
					}
				}
			}
		}
		final byte[][] digestRef = new byte[1][];
		system.fpc_initialize_array_dynarr(digestRef, 0);
		digestRef[0] = Digest;
		SBUtils.releaseArray(digestRef);
		Digest = digestRef[0];
		return result;
	}
	
	/**
	 * Makes a digest exactly FDigestSize bytes long: longer values keep their first FDigestSize
	 * bytes, and shorter ones are copied to the front of an FDigestSize-byte array.
	 */
	public static final byte[] truncateDigest(ReadState state, byte[] Value)
	{
		byte[] result = new byte[0];
		if ((Value != null ? Value.length : 0) >= state.self.FDigestSize)
		result = SBUtils.cloneArray((byte[])Value, 0, state.self.FDigestSize);
		else
		{
			result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[state.self.FDigestSize], (boolean)(false), (boolean)(true));
			SBUtils.fillChar((byte[])result, 0, (byte)((result != null ? result.length : 0) & 255), 0);
			SBUtils.sbMove((byte[])Value, 0, (byte[])result, 0, (Value != null ? Value.length : 0));
		}
		return result;
	}
	
	/**
	 * Copies as much of the chunk as the caller still wants and advances the shared state, the
	 * position and the result in Res[0]; the rest is spooled. A 32-byte digest with 20 bytes of
	 * room writes 20 and spools 12.
	 */
	public static final void writeToOutput(ReadState state, byte[] Chunk, int ChunkOffset, int ChunkSize, int[] Res)
	{
		int CurrWritten = 0;
		CurrWritten = (int)SBUtils.min((long)(state.DataLeft), (long)(ChunkSize));
		SBUtils.sbMove((byte[])Chunk, ChunkOffset, (byte[])state.Buffer, state.Ptr, CurrWritten);
		state.Ptr += CurrWritten;
		ChunkOffset += CurrWritten;
		ChunkSize -= CurrWritten;
		state.DataLeft -= CurrWritten;
		state.self.FWritten += CurrWritten;
		Res[0] += CurrWritten;
		if (ChunkSize > 0){
			state.self.writeToSpool((byte[])Chunk, ChunkOffset, ChunkSize);
		}
	}
	
	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		/* the stream is read-only, writes are ignored */
	}
	
	/**
	 * Any other offset or origin returns 0 and does not move the stream.
	 */
	@Override
	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		long result = 0;
		result = 0;
		/* only querying the end or the current position is supported */
		if (Origin.fpcOrdinal() == 2 && Offset == 0)
		result = FTotalOut;
		else
		if (Origin.fpcOrdinal() == 1 && Offset == 0)
		result = FWritten;
		return result;
	}
	
	@Override
	public long getPosition()
	{
		long result = 0;
		result = FWritten;
		return result;
	}
	
	/**
	 * Positioning is not supported, so the call has no effect.
	 */
	@Override
	public void setPosition(long Pos)
	{
	}
	
	@Override
	public long getLength()
	{
		long result = 0;
		result = FTotalOut;
		return result;
	}
	
	/**
	 * The length is fixed by the constructor, so the call has no effect.
	 */
	@Override
	public void setLength(long NewSize)
	{
	}
	
	/**
	 * Returns the stored list itself, not a copy.
	 */
	public TElByteArrayList getCachedDigests()
	{
		TElByteArrayList result = null;
		result = FCachedDigests;
		return result;
	}
	
	/**
	 * Returns a deep copy of the stored handler; setOnProgress copies into the stored handler
	 * instead of keeping the given reference.
	 */
	public TSBProgressEvent getOnProgress()
	{
		TSBProgressEvent result = new TSBProgressEvent();
		((FpcBaseProcVarType)FOnProgress).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnProgress(TSBProgressEvent Value)
	{
		((FpcBaseProcVarType)Value).fpcDeepCopy(FOnProgress);
	}
	
	/**
	 * Leaves all fields unset; read relies on the source stream, hash function and key that only
	 * the full constructor sets.
	 */
	public TElAuthenticatedDataWriteStream()
	{
	}
	
	
}
