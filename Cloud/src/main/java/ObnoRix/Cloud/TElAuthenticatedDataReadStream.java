/*
 * Verifies authenticated data as it is written. Bytes passed to write are split into blocks of
 * FBlockSize, each hashed under a per-block key made of FKey followed by the block number, and
 * only the data bytes go on to FDestStream. The digests location picks the layout: ordinal 0
 * passes bytes straight through, ordinal 2 expects each data block to be followed by its digest,
 * ordinal 3 expects all digests after the data, and ordinal 1 only computes digests into
 * FCachedDigests. write holds back in FSpool any tail that may be digest bytes, rawWrite drives
 * the data/digest block state, and finalizeOutput must be called once after the last write to
 * close the final block and check the remaining digests. Digest mismatches and short input raise
 * EElAuthenticatedDataReadStreamError, and reading always fails.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElAuthenticatedDataReadStream extends TElStream 
{
	/**
	 * Receives the data bytes only; embedded digest bytes are never forwarded to it.
	 */
	TElStream FDestStream;
	long FRead;
	/**
	 * Total of every Count passed to write, digest bytes included; position, length and seek all
	 * report this value.
	 */
	long FWritten;
	/**
	 * Input held back by write because it may belong to a trailing digest; grows at the end
	 * through writeToSpool and is drained from the front.
	 */
	byte[] FSpool;
	boolean FFinalized;
	boolean FExpectFinalize;
	int FAlgorithm;
	long FBlockSize;
	int FDigestSize;
	TSBAuthenticatedDataDigestsLocation FDigestsLocation;
	byte[] FKey;
	long FCurrBlockNumber;
	/**
	 * Bytes already consumed of the current block, measured against FBlockSize for a data block or
	 * FDigestSize for a digest block, so a block may span several writes.
	 */
	long FCurrBlockDone;
	TElHashFunction FCurrBlockHF;
	TElHMACKeyMaterial FCurrBlockKey;
	/**
	 * Embedded digest bytes gathered so far for the current digest block in the interleaved
	 * layout.
	 */
	byte[] FCurrDigest;
	boolean FCurrBlockIsDigest;
	/**
	 * Truncated computed digest of the last finished data block; the following digest block must
	 * match it.
	 */
	byte[] FLastDigest;
	/**
	 * Computed digests in block order for the non-interleaved layouts, compared with the trailing
	 * digests in finalizeOutput.
	 */
	TElByteArrayList FCachedDigests;
	
	protected TSBProgressEvent FOnProgress = new TSBProgressEvent();
	
	
	
	/**
	 * Appends Size bytes of Buffer from StartIndex to the end of FSpool, keeping what is already
	 * there in front.
	 */
	final void writeToSpool(byte[] Buffer, int StartIndex, int Size)
{
	final int OldLen;
	OldLen = ((FSpool) == null) ? 0 : FSpool.length;
	FSpool = (byte[])system.fpc_setlength_dynarr_generic(FSpool, new byte[OldLen + Size], false, true);
	SBUtils.sbMove((byte[])Buffer, StartIndex, (byte[])FSpool, OldLen, Size);

}

/**
 * Consumes BufSize bytes as a run of data and digest blocks: data bytes update the hash and go to
 * FDestStream, digest bytes are gathered in FCurrDigest. ForceProcessingOnZeroLength makes the
 * loop run once even with no bytes, so that LastBlock can still close a short or empty final
 * block; LastBlock closes the block after every chunk whether or not it is full.
 */
final void rawWrite(byte[] Buf, int StartIndex, int BufSize, boolean ForceProcessingOnZeroLength , boolean LastBlock)
{
	final TSBAuthDataStreamRawWriteVars nestedVars = new TSBAuthDataStreamRawWriteVars();
	byte[] Tmp1;		
	byte[] Tmp2;		
	int LocalPtr;		
	int LocalToProcess;		
	long BlockBytesLeft;		
	long CurrBlockSize;		
	nestedVars.self = this;
	Tmp1 = new byte[0];	Tmp2 = new byte[0];
	LocalPtr = StartIndex;
	while (((BufSize > 0) || ForceProcessingOnZeroLength))
    {
      // Cleared after the first pass so zero-length input loops exactly once.
      ForceProcessingOnZeroLength = false;
      if (!(nestedVars.self.FCurrBlockIsDigest))
      {CurrBlockSize = nestedVars.self.FBlockSize;}
      else
      {CurrBlockSize = nestedVars.self.FDigestSize;}
      BlockBytesLeft = CurrBlockSize - nestedVars.self.FCurrBlockDone;
      // A chunk never crosses the current block's end: with FBlockSize 100, 90 done and 30
      // available, 10 are taken now and the other 20 on the next pass.
      LocalToProcess = (int)SBUtils.min((long)BufSize,  BlockBytesLeft);
      if (!(nestedVars.self.FCurrBlockIsDigest))
      {
        nestedVars.self.FCurrBlockHF.update(Buf, LocalPtr,  LocalToProcess);
        nestedVars.self.FDestStream.write(Buf,LocalPtr,LocalToProcess);
      }
      else
      {
    	final byte[][] cellRef1;
    	final byte[][] cellRef2;
        Tmp1 = nestedVars.self.FCurrDigest;
        Tmp2 = SBUtils.cloneArray(Buf, LocalPtr, LocalToProcess);
        nestedVars.self.FCurrDigest = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        cellRef1 = new byte[][] { Tmp1 };
        SBUtils.releaseArray(cellRef1);
        Tmp1 = cellRef1[0];
        cellRef2 = new byte[][] { Tmp2 };
        SBUtils.releaseArray(cellRef2);
        Tmp2 = cellRef2[0];
      }
      nestedVars.self.FCurrBlockDone = nestedVars.self.FCurrBlockDone + LocalToProcess;
      BufSize = BufSize - LocalToProcess;
      if ((nestedVars.self.FCurrBlockDone == CurrBlockSize) || LastBlock)
      {
    	byte[][] cellRef3;  
        switch (nestedVars.self.FDigestsLocation.fpcOrdinal())
          {
          case 2:
          {
            // digests are interleaved with the data: a data block is followed by its digest block
            if (!(nestedVars.self.FCurrBlockIsDigest))
            {
              // A finished data block: its digest is computed, truncated and kept, and the next
              // FDigestSize bytes are read as its embedded digest.
              Tmp1 = nestedVars.self.FCurrBlockHF.finish();
              nestedVars.self.FLastDigest = truncateDigest(nestedVars,Tmp1);
              cellRef3 = new byte[][] { Tmp1 };
              SBUtils.releaseArray(cellRef3);
              Tmp1 = cellRef3[0];
              nestedVars.self.FCurrBlockIsDigest = true;
              nestedVars.self.FCurrBlockDone = 0;
            }
            else
            {
              // A complete digest block must equal the computed one; only then does the next block
              // number get a fresh key and a restarted hash.
              if (!(SBUtils.compareContent(nestedVars.self.FLastDigest, nestedVars.self.FCurrDigest)))
              {throw new EElAuthenticatedDataReadStreamError("Invalid digest");}
              nestedVars.self.FCurrDigest = SBUtils.emptyArray();
              nestedVars.self.FCurrBlockIsDigest = false;
              nestedVars.self.FCurrBlockNumber = nestedVars.self.FCurrBlockNumber + 1;
              nestedVars.self.FCurrBlockKey.setKey(generateBlockKey( nestedVars.self.FCurrBlockNumber));
              nestedVars.self.FCurrBlockHF.reset();
              nestedVars.self.FCurrBlockDone = 0;
            }
            break;
          }
          default:
          {
            // Without interleaving there is no embedded digest to read here, so the digest is
            // cached for later comparison and the next block starts at once.
            Tmp1 = nestedVars.self.FCurrBlockHF.finish();
            nestedVars.self.FLastDigest = truncateDigest(nestedVars,Tmp1);
            cellRef3 = new byte[][] { Tmp1 };
            SBUtils.releaseArray(cellRef3);
            Tmp1 = cellRef3[0];
            nestedVars.self.FCachedDigests.add(nestedVars.self.FLastDigest);
            nestedVars.self.FCurrBlockNumber = nestedVars.self.FCurrBlockNumber + 1;
            nestedVars.self.FCurrBlockKey.setKey(generateBlockKey( nestedVars.self.FCurrBlockNumber));
            nestedVars.self.FCurrBlockHF.reset();
            nestedVars.self.FCurrBlockDone = 0;
            break;
          }
          }
      }
      LocalPtr = LocalPtr + LocalToProcess;
    }
}
//====================

public static final byte[] truncateDigest(final TSBAuthDataStreamRawWriteVars nestedVars, byte[] Value)
{
	byte[] result;
	result = new byte[0];
	if (((Value) == null ? 0 : Value.length) >= nestedVars.self.FDigestSize)
  {result = SBUtils.cloneArray(Value,0, nestedVars.self.FDigestSize);}
	else
	{
	result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[nestedVars.self.FDigestSize], false, true);
	SBUtils.fillChar(result, 0, (byte)(((result) == null ? 0 : result.length) & 0xff), 0);
	SBUtils.sbMove(Value, 0, result, 0, (Value) == null ? 0 : Value.length);
	}
	return result;
}
//=====================
public final void setExpectFinalize(boolean Value)
{ FExpectFinalize = (boolean)Value; }

/**
 * Builds the per-block key as FKey followed by the big-endian encoding of BlockNum, so the same
 * data at a different block number yields a different digest.
 */
final byte[] generateBlockKey(long BlockNum)
{
	byte[] result = new byte[0];
	byte[] EncBlockNum = new byte[0];
	try
	{
		EncBlockNum = (byte[])SBUtils.getByteArrayFromInt64BE((long)BlockNum);
		result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[(((FKey) == null) ? 0 : FKey.length) + ((EncBlockNum) == null ? 0 : EncBlockNum.length)], false, true);
		SBUtils.sbMove((byte[])FKey, 0, (byte[])result, 0, ((FKey) == null ? 0 : FKey.length));
		SBUtils.sbMove((byte[])EncBlockNum, 0, (byte[])result, ((FKey) == null ? 0 : FKey.length), ((EncBlockNum) == null ? 0 : EncBlockNum.length));
	}
	finally
	{
	final byte[][] cellRef;
	cellRef = new byte[][] { EncBlockNum };
	SBUtils.releaseArray(cellRef);
	EncBlockNum = cellRef[0];
	}
	return result;
}
	public TElAuthenticatedDataReadStream (TElStream DestStream, int Algorithm, 
	                                       long BlockSize, int DigestSize,
                                         TSBAuthenticatedDataDigestsLocation	DigestsLocation,
                                         byte[] Key, long StartBlockNumber, 
                                         TElCustomCryptoProviderManager Manager)
	{
		FDestStream = DestStream;
		FRead = (long)0;
		FWritten = (long)0;
		FAlgorithm = Algorithm;
		FBlockSize = BlockSize;
		// A DigestSize of 0 selects the algorithm's full output size; shifting bits right by 3
		// gives bytes, e.g. 256 bits → 32.
		if(DigestSize == 0)
		{
		    	   FDigestSize = TElHashFunction.getDigestSizeBits(TElHashFunction.class, Algorithm, null) >>> 3;
		}
		else
		    	   FDigestSize = DigestSize;
		FDigestsLocation = DigestsLocation;
		FKey = Key;
		FCurrBlockNumber = StartBlockNumber;
		FCurrBlockDone = 0;
		// The first block's key comes from StartBlockNumber and is bound to the hash before any
		// data arrives.
		FCurrBlockKey = new TElHMACKeyMaterial(null);
		FCurrBlockKey.setKey((byte[])generateBlockKey( FCurrBlockNumber));
		FCurrBlockHF = new TElHashFunction(FAlgorithm, (TElCustomCryptoProvider)null);
		FCurrBlockHF.setKey(FCurrBlockKey);
		FCurrBlockIsDigest = false;
		FCachedDigests = new TElByteArrayList();
		FSpool = new byte[0];
		FFinalized = false;
		FExpectFinalize = true;
	}

	/**
	 * Frees the digest list, hash function and key material, and releases the key and byte buffers
	 * before the base teardown.
	 */
	@Override
	public void Destroy()
	{
		final Object [] tmpArrForFree=new Object[1];
		tmpArrForFree[0]=FCachedDigests;
		SBUtils.freeAndNil(tmpArrForFree);
		FCachedDigests=(TElByteArrayList)tmpArrForFree[0];
		tmpArrForFree[0]=FCurrBlockHF;
		SBUtils.freeAndNil(tmpArrForFree);
		FCurrBlockHF=(TElHashFunction)tmpArrForFree[0];
		tmpArrForFree[0]=FCurrBlockKey;
		SBUtils.freeAndNil(tmpArrForFree);
		FCurrBlockKey=(TElHMACKeyMaterial)tmpArrForFree[0];
		final byte[][] cellRefArr0=new byte[][] { FSpool };
		SBUtils.releaseArray(cellRefArr0);
		FSpool = cellRefArr0[0];
		final byte[][] cellRefArr1=new byte[][] { FKey };
		SBUtils.releaseArray(cellRefArr1);
		FKey = cellRefArr1[0];
		final byte[][] cellRefArr2=new byte[][] { FCurrDigest };
		SBUtils.releaseArray(cellRefArr2);
		FCurrDigest = cellRefArr2[0];
		final byte[][] cellRefArr3=new byte[][] { FLastDigest };
		SBUtils.releaseArray(cellRefArr3);
		FLastDigest = cellRefArr3[0];
		super.Destroy();
	}


public final void finalizeOutput()
{
class finalizeOutput_ActionFunc 
{ 
	 public void execute(TElAuthenticatedDataReadStream self){
	// Runs at most once; FFinalized is set only after the checks pass, so a call that throws
	// leaves it unset.
	if(!(self.FFinalized))
	{
	long BlockCount;	
	long LastBlockSize;	
	long SpoolLen;	
	long Ptr;	
	byte[] ActualDigest;	
	byte[] EmbeddedDigest;	
	byte[][] cellRefArr;
	int I; 
	BlockCount = 0;	LastBlockSize = 0;	SpoolLen = 0;	Ptr = 0;
	ActualDigest = new byte[0];	EmbeddedDigest = new byte[0];
	try
	{
		switch (self.FDigestsLocation.fpcOrdinal())
		{
		case 0:
			  break;
		case 1:
		{
		// Nothing pending and nothing spooled means the data ended on a block boundary; otherwise
		// the spool is flushed with LastBlock so a partial last block still gets its digest
		// cached.
		if ((self.FCurrBlockDone == 0) && ((self.FSpool == null ? 0 : self.FSpool.length) <= 0))     {
			break;
			}
			self.rawWrite((byte[])self.FSpool,0,(self.FSpool == null ? 0 : self.FSpool.length), true, true);
			self.FSpool = new byte[0];
			break;    
		}
		case 2:
		{
		// the spool holds the trailing digest of the last block (and possibly the data before it)
		if (!(self.FCurrBlockIsDigest))
		{
		// write keeps at most FDigestSize bytes spooled in this layout, so SpoolLen is normally
		// zero or negative here.
		SpoolLen = (long)((self.FSpool == null ? 0 : self.FSpool.length) - self.FDigestSize);
		if (SpoolLen <= 0)
		{
		// Empty spool: nothing is fed, and the check below rejects any partial data block still
		// pending.
		if(-(self.FDigestSize) == SpoolLen)
		{
		Ptr = (long)0;
		SpoolLen = (long)( self.FSpool == null ? 0 : self.FSpool.length);
		}
		else
		{
		// Spool of 1 to FDigestSize bytes: forcing FCurrBlockDone to FBlockSize makes rawWrite
		// close the short data block at once and then read the spool as its digest.
		self.FCurrBlockDone = (long)( self.FBlockSize);
		Ptr = (long)0;
		SpoolLen = (long)(self.FSpool == null ? 0 : self.FSpool.length);
		}
		}
		else
		{
		// Longer spool: the leading SpoolLen bytes are data, then the block is forced closed and
		// the last FDigestSize bytes become its digest.
		self.rawWrite((byte[])self.FSpool, (int)(0),(int)( SpoolLen), (boolean)(false),(boolean)(false));
		self.FCurrBlockDone = (long)(self.FBlockSize);
		Ptr = (long)( SpoolLen);
		SpoolLen = (long)(self.FDigestSize);
		}
		}
		else
		{
		Ptr = (long)(0);
		SpoolLen = (long)((self.FSpool == null ? 0 : self.FSpool.length));
		}
		self.rawWrite((byte[])self.FSpool,(int)( Ptr),(int)( SpoolLen),(boolean)(false), (boolean)(false));
		// The input must end right after a complete, verified digest block.
		if((self.FCurrBlockDone != 0) || self.FCurrBlockIsDigest)
		{throw new EElAuthenticatedDataReadStreamError("Unexpected end of data");}
		break;
		}
		case 3:
		{
		if (self.FWritten == 0)
		{throw new EElAuthenticatedDataReadStreamError("Unexpected end of data");}
		// Each block takes FBlockSize + FDigestSize of the written total; with 1024 and 32 and
		// FWritten 2100, BlockCount is 2099/1056 + 1 = 2 and LastBlockSize is 2100 − 1056 − 32 =
		// 1012.
		BlockCount = (long)(((self.FWritten - 1) / (self.FBlockSize + self.FDigestSize)) + 1);
		LastBlockSize = (long)(self.FWritten - (self.FBlockSize + self.FDigestSize) * (BlockCount - 1) - self.FDigestSize);
		if(LastBlockSize < 0)
		{throw new EElAuthenticatedDataReadStreamError("Unexpected end of data");}
		SpoolLen = (long)(self.FSpool == null ? 0 : self.FSpool.length);
		if ((BlockCount * self.FDigestSize) > SpoolLen)
		{throw new EElAuthenticatedDataReadStreamError("Unexpected end of data");}
		// Spooled data before the trailing digests is fed with LastBlock so the final block closes
		// even when empty; afterwards there must be exactly one cached digest per block.
		self.rawWrite((byte[])self.FSpool, (int)(0),(int)( SpoolLen - BlockCount * self.FDigestSize), (boolean)true,(boolean)true);
		if(self.FCachedDigests.getCount() != BlockCount)
		{throw new EElAuthenticatedDataReadStreamError("Unexpected end of data");}
		// Trailing digests follow in block order and are compared one by one with the cached ones.
		Ptr = (long)(SpoolLen - BlockCount * self.FDigestSize);				
		for(I=0; I <=(self.FCachedDigests.getCount()-1); I++)
	    {
			ActualDigest = (byte[])self.FCachedDigests.getItem(I);
	        EmbeddedDigest = SBUtils.cloneArray((byte[])self.FSpool, (int)Ptr,  self.FDigestSize);
	        Ptr += self.FDigestSize;
	        if(!(SBUtils.compareContent((byte[])ActualDigest, (byte[])EmbeddedDigest)))
	        {throw new EElAuthenticatedDataReadStreamError("Invalid digest");}
	    }
		break;
		}
		} 
	}
	finally
	{
	cellRefArr = new byte[][] { ActualDigest };
	SBUtils.releaseArray(cellRefArr);
	ActualDigest = cellRefArr[0];
	cellRefArr = new byte[][] { EmbeddedDigest };
	SBUtils.releaseArray(cellRefArr);
	EmbeddedDigest = cellRefArr[0];
	}
	self.FFinalized = true;
	}
	}
	}
	new finalizeOutput_ActionFunc().execute(this);
}
//====================
	@Override
  public int read(byte[] Buffer, int Offset, int Count) 
	{
		int result = 0;
		throw new EElAuthenticatedDataReadStreamError("Stream is not readable");
	}

	/**
	 * Ordinal 0 forwards input unchanged; other layouts compute how many trailing bytes to keep in
	 * FSpool, release the rest to rawWrite with spooled bytes first, and spool the tail.
	 */
	@Override
  public void write(byte[] Buffer, int Offset, int Count)
	{
		long Total;		
		long EatenBlocks;		
		int Ptr;		
		long ToExtractFromCache;		
		long ToProcess;		
		long ToAppendToCache;		
		long ToLeftInCache;		
		long CacheLen;
		Total = 0;	EatenBlocks = 0;	Ptr = 0;	ToExtractFromCache = 0;
		ToProcess = 0;	ToAppendToCache = 0;	ToLeftInCache = 0;	CacheLen = 0;
		if (FDigestsLocation.fpcOrdinal() == 0)
		{FDestStream.write((byte[])Buffer,Offset,Count);}
		else
		{
		// number of trailing bytes that must stay in the spool until more data or finalization arrives
		switch (FDigestsLocation.fpcOrdinal())
		{
		case 0:
			break;
		case 1: break;
		case 2: 
		{
			 // In the interleaved layout the last FDigestSize bytes may be the final digest, so
			 // that much is held back.
			 ToLeftInCache = FDigestSize;		
			 break;
		}
		case 3:
		{
			 // One digest per block seen so far plus one is held back: FBlockSize 100, FDigestSize
			 // 20, 150 written before and 100 now gives 250/100 = 2 blocks, so 60 bytes stay
			 // spooled.
			 EatenBlocks = (long)((Count + FWritten) / FBlockSize);
			 ToLeftInCache = (long)((EatenBlocks + 1) * FDigestSize);
			 break;
			   
		}
		}
	    CacheLen = (long)((FSpool == null ? 0 : FSpool.length));
	    Total = CacheLen + Count;
	    if( (Total <= 0) || (FDigestsLocation.fpcOrdinal() !=2))
	    {
	      ToProcess = (long)(Total - ToLeftInCache);
	    }
	    else
	    {
	      // Only whole block-plus-digest units are released, keeping at most FDigestSize: with 100
	      // and 20, Total 250 releases 240 and keeps 10; Total 350 releases 240, then the extra
	      // 110 − 20 = 90, keeping 20.
	      ToProcess = (long)((Total / (FBlockSize + FDigestSize)) * (FBlockSize + FDigestSize));
	      ToLeftInCache = (long)(Total - ToProcess);
	      if(FDigestSize < ToLeftInCache)
	      {
	        ToProcess += ToLeftInCache - FDigestSize;
	        ToLeftInCache = (long)FDigestSize;
	      }
	    }
	    if (ToProcess <= 0)
	    {
	    	
	      // Too little to release anything, so all new input joins the spool.
	      ToExtractFromCache = (long)0;
	      ToAppendToCache = (long)(Count);
	      ToProcess = (long)0;
	    }
	    else
	    {
	      // Spooled bytes come first in the stream, so they are released before new input; with
	      // CacheLen 10, Count 340, ToProcess 330 and 20 to keep, 10 come from the spool, 320 new
	      // bytes go to rawWrite and 20 are spooled.
	      ToExtractFromCache = SBUtils.min((long)CacheLen, (long)ToProcess);
	      ToAppendToCache = (long) (ToExtractFromCache + (ToLeftInCache - CacheLen));
	      ToProcess = (long)(Count - ToAppendToCache);
	    }
	    if(ToExtractFromCache > 0)
	    {
	    	rawWrite((byte[])FSpool,0,(int)(ToExtractFromCache),(boolean)(false),(boolean)(false));
	    	// Shifts the unreleased spool bytes to the front, then shrinks FSpool to that length.
	    	SBUtils.sbMove((byte[])FSpool, (int)((int)ToExtractFromCache), (byte[])FSpool, 0,(int)( CacheLen - ToExtractFromCache));
	    	FSpool = (byte[])system.fpc_setlength_dynarr_generic(FSpool, new byte[(int)(CacheLen - ToExtractFromCache)], false, true);
	    }
	    Ptr =Offset;
	    if(ToProcess > 0)
	    {
	    	rawWrite((byte[])Buffer, (int)Ptr,(int)(ToProcess), (boolean)(false), (boolean)(false));
	    	Ptr += ToProcess;
	    }
	    if (ToAppendToCache > 0)
	    {writeToSpool((byte[])Buffer, Ptr,((int)ToAppendToCache));}
	}
	// Counted in every layout, passthrough included.
	FWritten = (long)(FWritten + Count);
	}
	
	/**
	 * Never moves; returns FWritten only for origin ordinal 1 or 2 with a zero offset, and 0 for
	 * anything else.
	 */
	@Override
  public long seek(long Offset, TSBSeekOrigin Origin)
	{
		long result = 0;
		if(Origin.fpcOrdinal() == 2 && (Offset == 0) ) 
		{result = (long)FWritten;}
		else 
		   {
	       if(Origin.fpcOrdinal() == 1 && (Offset == 0))
	       {result = (long)FWritten;}
	       else
	       {result = (long)0;}
	       }
		return result;
	}

	@Override
	public long getPosition()
	{
		long result = 0;
		result = (long)FWritten;
		return result;
	}
	/**
	 * Ignores the request; the position always equals FWritten.
	 */
	@Override
	public void setPosition(long Pos) 
	{
	}
		
	@Override
	public long getLength()
    {
		long result = 0;
		result = (long)FWritten;
		return result;
	}
	@Override
	public void setLength(long NewSize)
	{
	}
	
	/**
	 * Returns a copy of the handler, so changing it does not alter the stream's own; setOnProgress
	 * copies the given value into the field.
	 */
	public TSBProgressEvent getOnProgress() {
	    TSBProgressEvent result = new TSBProgressEvent();
	    ((FpcBaseProcVarType) FOnProgress).fpcDeepCopy(result);
	    return result;
	  }
	  public void  setOnProgress(TSBProgressEvent Value) {
	    ((FpcBaseProcVarType) Value).fpcDeepCopy(FOnProgress);
	  }
	  
	public boolean getExpectFinalize()
	{
	boolean result = false;
	result = (boolean)FExpectFinalize;
	return result;
	}
	
	/**
	 * Returns the stream's own list, not a copy, and Destroy frees it.
	 */
	public TElByteArrayList getCachedDigests()
	{
		TElByteArrayList result = null;
		result = (TElByteArrayList)FCachedDigests;
		return result;
	}	
	  /**
	   * Leaves every field at its Java default, with no destination, key, hash or layout, unlike
	   * the full constructor.
	   */
	  public TElAuthenticatedDataReadStream() {}

}
