/*
 * Wraps a source stream as a read-only stream that yields the source bytes encrypted with a
 * symmetric cipher, pulling and encrypting source data only as callers read. The constructors
 * build the cipher through a factory, set key, IV and PKCS5 padding, and work out the input length
 * and the predicted output length. read first drains a spool of leftover ciphertext, then encrypts
 * further source chunks, finalizes the cipher once the input ends, and parks any ciphertext that
 * did not fit the caller's buffer back in the spool. Plaintext can optionally be hashed along the
 * way, with the digest announced through an event at finalization.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRC4SymmetricCrypto;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import org.freepascal.rtl.system;

public class TElChunkedEncryptingStream extends TElStream 
{
    TElStream FSourceStream;
    TElSymmetricCrypto FCrypto;
    TElSymmetricKeyMaterial FKeyMaterial;
    /**
     * Plaintext bytes pulled from the source so far; compared with FTotalIn to detect the last
     * chunk.
     */
    long FRead;
    /**
     * Ciphertext bytes handed to callers so far, which is what getPosition and seek report.
     */
    long FWritten;
    /**
     * Ciphertext already produced but not yet delivered because the caller's buffer was full; read
     * empties it before touching the source again.
     */
    byte[] FSpool;
    /**
     * Plaintext bytes to consume, or -1 when the amount is unknown and the end is found only when
     * a source read returns 0.
     */
    long FTotalIn;
    long FTotalOut;
    /**
     * Set once finalizeEncryption has run, so the padding output is produced exactly once.
     */
    boolean FFinalized;
    TSBSymmetricCryptoMode FMode;
    /**
     * The value 32767 means no hash: while it holds that value, no hash function is ever created.
     */
    int FHashAlgorithm;
    TElHashFunction FHashFunction;
    byte[] FHashResult;
    boolean FReleaseSourceStream;
    
    TNotifyEvent FOnHashResultAvailable = new TNotifyEvent();
    
    public TElChunkedEncryptingStream()
    {
        FOnProgress = new TSBProgressEvent();
        
    }
    
    /**
     * Example: a 10-byte spool and Size 4 copies 4 bytes into Buffer, shifts the other 6 to the
     * front, shrinks the spool to 6 and returns 4; an empty spool returns 0.
     */
    final int readFromSpool(byte[] Buffer, int StartIndex, int Size)
    {
        int result = 0;
        result = (SBUtils.min(Size, (FSpool != null ? FSpool.length : 0)));
        SBUtils.sbMove(FSpool, 0, Buffer, StartIndex, result);
        SBUtils.sbMove(FSpool, result, FSpool, 0, ((FSpool != null ? FSpool.length : 0)-result));
        FSpool = (byte[]) system.fpc_setlength_dynarr_generic(FSpool, new byte[((FSpool != null ? FSpool.length : 0)-result)], false, true);
        return result;
    }
    
    /**
     * Appends at the end, so spooled bytes later come out in the order they went in.
     */
    final void writeToSpool(byte[] Buffer, int StartIndex, int Size)
    {
        int OldLen = 0;
        OldLen = ((FSpool != null ? FSpool.length : 0));
        FSpool = (byte[]) system.fpc_setlength_dynarr_generic(FSpool, new byte[(OldLen+Size)], false, true);
        SBUtils.sbMove(Buffer, StartIndex, FSpool, OldLen, Size);
    }
    
    /**
     * The hash function is created lazily on the first data, so setHashAlgorithm must be called
     * before the first read; once the function exists, later changes to FHashAlgorithm are not
     * picked up.
     */
    final void updateHash(byte[] Buffer, int StartIndex, int Size)
    {
        if (FHashFunction == null && (FHashAlgorithm != (short)(32767)))
        {
            FHashFunction = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)null);
        }
        
        if (FHashFunction != null)
        {
            FHashFunction.update(Buffer, StartIndex, Size);
        }
    }
    
    /**
     * Creating the function here as well means an empty input still gets a digest; the event fires
     * even when no hash is configured, in which case FHashResult stays empty.
     */
    final void finalizeHash()
    {
        if (FHashFunction == null && (FHashAlgorithm != (short)(32767)))
        {
            FHashFunction = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)null);
        }
        
        if (FHashFunction != null)
        {
            FHashResult = FHashFunction.finish();
        }
        
        if (FOnHashResultAvailable.method.code != null)
            FOnHashResultAvailable.invoke(this);
    }
    
    /**
     * The mode is fixed here: algorithm 28673 gets cmDefault and every other algorithm gets CBC;
     * there is no offset handling and no RC4 keystream skip.
     */
    public TElChunkedEncryptingStream(TElStream SourceStream, int Algorithm, byte[] Key, byte[] IV, long Count, TElCustomCryptoProviderManager Manager, boolean ReleaseSourceStream)
    {
        TSBSymmetricCryptoMode Md;
        TElSymmetricCryptoFactory Factory = null;
        Md = TSBSymmetricCryptoMode.cmDefault;
        
        FOnProgress = new TSBProgressEvent();
        
        {
            // The factory is needed only to create the cipher and is freed in the finally block
            // whether creation succeeds or throws.
            Factory = new TElSymmetricCryptoFactory();
            try
            {
                Factory.setCryptoProviderManager(Manager);
                if (Algorithm == 28673)
                {
                    Md = TSBSymmetricCryptoMode.cmDefault;
                }
                else
                {
                    Md = TSBSymmetricCryptoMode.cmCBC;
                }
                FMode = Md;
                FCrypto = (TElSymmetricCrypto)Factory.createInstance(Algorithm, Md);
            }
            finally
            {
            	Object[] holder = new Object[] { Factory };
            	SBUtils.freeAndNil(holder);
            	Factory = (TElSymmetricCryptoFactory) holder[0];
            }
        }
        
        // A null from createInstance means the factory produced nothing for this algorithm, so
        // construction stops before any key material is made.
        if (FCrypto == null)
        {
            throw new EElChunkedEncryptingStreamError("Unsupported algorithm: %d", new Object[] { Algorithm });
        }
        FKeyMaterial = new TElSymmetricKeyMaterial(Manager, null);
        FKeyMaterial.setKey(SBUtils.cloneArray(Key));
        FKeyMaterial.setIV(SBUtils.cloneArray(IV));
        FCrypto.setKeyMaterial(FKeyMaterial);
        FCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
        FCrypto.initializeEncryption();
        FSourceStream = SourceStream;
        FRead = 0;
        FWritten = 0;
        FSpool = new byte[0];
        // Count 0 means the rest of the source from its current position, -1 means unknown,
        // anything else is capped at what remains; example: length 1000, position 200, Count 500
        // gives 500, Count 900 gives 800.
        if (Count != 0)
        {
            if (Count != -1)
            {
                FTotalIn = SBUtils.min(Count, SourceStream.getLength() - SourceStream.getPosition());
            }
            else
            {
                FTotalIn = -1;
            }
        }
        else
        {
            FTotalIn = SourceStream.getLength() - SourceStream.getPosition();
        }
        
        // Block size 0 or 1, or an unknown input length, makes the predicted output length equal
        // the input length.
        if (FCrypto.getBlockSize() == 1 || FCrypto.getBlockSize() == 0 || FTotalIn == -1)
        {
            FTotalOut = FTotalIn;
        }
        else
        {
            // PKCS5 padding adds between 1 and a full block, so the size rounds up past the input:
            // block size 16 and 100 bytes give 16*(6+1)=112, and 96 bytes also give 112 because a
            // whole padding block is added.
            FTotalOut = (FCrypto.getBlockSize() * ((FTotalIn / FCrypto.getBlockSize()) + 1));
        }
        
        FFinalized = false;
        FHashAlgorithm = (short)(32767);
        FHashFunction = null;
        FHashResult = SBUtils.emptyArray();
        FReleaseSourceStream = ReleaseSourceStream;
    }
    
    /**
     * Same as the full constructor with offset 0.
     */
    public TElChunkedEncryptingStream(TElStream SourceStream, int Algorithm, TSBSymmetricCryptoMode Mode, byte[] Key, byte[] IV, long Count, TElCustomCryptoProviderManager Manager, boolean ReleaseSourceStream)
    {
        this(SourceStream, Algorithm, Mode, Key, IV, 0, Count, Manager, ReleaseSourceStream);
    }
    
    /**
     * Offset is used only by the mode with ordinal 3 (and not for algorithm 28682): the cipher is
     * set up as if Offset bytes had already been encrypted, by shifting the IV and then consuming
     * dummy bytes.
     */
    public TElChunkedEncryptingStream(TElStream SourceStream, int Algorithm, TSBSymmetricCryptoMode Mode, byte[] Key, byte[] IV, long Offset, long Count, TElCustomCryptoProviderManager Manager, boolean ReleaseSourceStream)
    {
        byte[] DummyBuf = new byte[0];
        byte[] DummyOutBuf = new byte[0];
        int DummyBufSize = 0;
        int BlockOff = 0;
        long BlockNum = 0;
        TElSymmetricCryptoFactory Factory = null;
        
        
        FOnProgress = new TSBProgressEvent();
        
        try
        {
            // Rejected before anything is created, since algorithm 28673 cannot start at a nonzero
            // offset.
            if (Algorithm == (short)(28673) && Offset != 0)
                throw new EElChunkedEncryptingStreamError("Algorithm does not support random access");
            
            Factory = new TElSymmetricCryptoFactory();
            try
            {
                Factory.setCryptoProviderManager(Manager);
                // Algorithm 28673 always runs in cmDefault, overriding whatever mode the caller
                // passed.
                if (Algorithm == 28673)
                {
                    Mode = TSBSymmetricCryptoMode.cmDefault;
                }
                FMode = Mode;
                FCrypto = (TElSymmetricCrypto)Factory.createInstance(Algorithm, Mode);
            }
            finally
            {
            	Object[] holder = new Object[] { Factory };
            	SBUtils.freeAndNil(holder);
            	Factory = (TElSymmetricCryptoFactory) holder[0];
            }
            
            if (FCrypto == null)
            {
              throw new EElChunkedEncryptingStreamError("Unsupported algorithm: %d", new Object[] { Algorithm });
            }
            
            FKeyMaterial = new TElSymmetricKeyMaterial(Manager, null);
            FKeyMaterial.setKey(SBUtils.cloneArray(Key));
            
            // For algorithm 28673 no IV is set at all.
            if (Algorithm != 28673)
            {
                // Example: block size 16 and Offset 40 give BlockNum 2 and BlockOff 8; the IV is
                // advanced by two blocks and 8 dummy bytes are encrypted further down. In other
                // cases BlockOff stays 0.
                if (Mode.fpcOrdinal() == 3 && Algorithm != 28682)
                {
                    BlockNum = Offset / FCrypto.getBlockSize();
                    BlockOff = (int)(Offset % FCrypto.getBlockSize());
                    
                    FKeyMaterial.setIV(SBEncStream.shiftCTRModeIV(IV, BlockNum));
                }
                else
                FKeyMaterial.setIV(SBUtils.cloneArray(IV));
            }
            FCrypto.setKeyMaterial(FKeyMaterial);
            FCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
            
            // RC4 instances are told to skip 1536 keystream bytes before use.
            if (FCrypto instanceof TElRC4SymmetricCrypto)
                ((TElRC4SymmetricCrypto)FCrypto).setSkipKeystreamBytes(1536);
    
            
            FCrypto.initializeEncryption();
            FSourceStream = SourceStream;
            FRead = 0;
            FWritten = 0;
            FSpool = new byte[0];
            if (Count != 0)
            {
                if (Count != -1)
                {
                    FTotalIn = SBUtils.min(Count, SourceStream.getLength() - SourceStream.getPosition());
                }
                else
                {
                    FTotalIn = -1;
                }
            }
            else
            {
                FTotalIn = SourceStream.getLength() - SourceStream.getPosition();
            }
            
            // The mode with ordinal 3 is also treated as length-preserving, so no padding block is
            // counted in FTotalOut.
            if (FCrypto.getBlockSize() == 1 || FCrypto.getBlockSize() == 0 || FCrypto.getMode().fpcOrdinal() == 3 || (FTotalIn == -1))
            {
                FTotalOut = FTotalIn;
                
                if (FCrypto.getMode().fpcOrdinal() == 3)
                {
                    // Encrypt dummy bytes to advance the keystream to the offset within the block
                    DummyBufSize = BlockOff;
                    // With BlockOff 0 both buffers are empty and the encrypt call below consumes
                    // nothing.
                    DummyBuf = (byte[]) system.fpc_setlength_dynarr_generic(DummyBuf, new byte[DummyBufSize], false, true);
                    DummyOutBuf = (byte[]) system.fpc_setlength_dynarr_generic(DummyOutBuf, new byte[DummyBufSize], false, true);
                    
                    byte[][] arr = new byte[1][];
                    system.fpc_initialize_array_dynarr(arr, 0);
                    arr[0] = DummyOutBuf;
                    
                    // The output is thrown away; only the cipher's advanced internal state matters
                    // for later reads.
                    BlockOff = FCrypto.encryptUpdate(DummyBuf, 0, DummyBufSize, arr, 0, DummyBufSize);
                    
                    DummyOutBuf = arr[0];
                    
                }
            }
            else
            {
                FTotalOut = (FCrypto.getBlockSize() * ((FTotalIn / FCrypto.getBlockSize()) + 1));
            }
            
            FFinalized = false;
            FHashAlgorithm = (short)(32767);
            FHashFunction = null;
            FHashResult = SBUtils.emptyArray();
            FReleaseSourceStream = ReleaseSourceStream;
        }
    
        finally
        {
            DummyBuf = new byte[0];
            DummyOutBuf = new byte[0];
        }
        
    }
    
    /**
     * Frees the cipher, key material, hash function, spool and digest; the source stream is freed
     * only when ReleaseSourceStream was passed, and the base Destroy runs last.
     */
    public void Destroy()
    {
        Object[] holder = new Object[] { FCrypto };
        SBUtils.freeAndNil(holder);
        FCrypto = (TElSymmetricCrypto) holder[0];
        Object[] holder1 = new Object[] { FKeyMaterial };
        SBUtils.freeAndNil(holder1);
        FKeyMaterial = (TElSymmetricKeyMaterial) holder1[0];
        Object[] holder2 = new Object[] { FHashFunction };
        SBUtils.freeAndNil(holder2);
        FHashFunction = (TElHashFunction) holder2[0];
        byte[][] arr;
        arr = new byte[1][];
        system.fpc_initialize_array_dynarr(arr, 0);
        arr[0] = FSpool;
        SBUtils.releaseArray(arr);
        FSpool = arr[0];
        
        byte[][] arr1;
        arr1 = new byte[1][];
        system.fpc_initialize_array_dynarr(arr1, 0);
        arr1[0] = FHashResult;
        SBUtils.releaseArray(arr1);
        FHashResult = arr1[0];
        
        if (FReleaseSourceStream)
        {
            Object[] holder3 = new Object[] { FSourceStream };
            SBUtils.freeAndNil(holder3);
            FSourceStream = (TElStream) holder3[0];
        }
        
        super.Destroy();
    }
    
    /**
     * Returns Count unless the stream finalizes and the spool empties first; the shorter count,
     * ending at 0 once everything is delivered, marks the end of the ciphertext.
     */
    public int read(byte[] Buffer, int Offset, int Count)
    {
        int result = 0;
        byte[] Buf = new byte[32768];
        int Len = 0;
        int DataLeft = 0;
        int Ptr = 0;
        TSBBoolean Cancel = new TSBBoolean();
        byte[] OutBuf = new byte[0];
        int OutSize = 0;
        int MaxRead = 0;
        int OldSize = 0;
        
        OutSize = 0;
        OutBuf = new byte[OutSize];
        
        try
        {
            result = 0;
            OutBuf = new byte[0];
            OutSize = 0;
            MaxRead = 0;
            DataLeft = Count;
            Ptr = Offset;
            // Spooled ciphertext from an earlier call must go out first to keep byte order.
            Len = readFromSpool(Buffer, Ptr, DataLeft);
            Ptr = Ptr + Len;
            DataLeft = DataLeft - Len;
            FWritten = FWritten + Len;
            result = result + Len;
            
            while (DataLeft > 0)
            {
                // Each pass reads at most 32768 bytes and never past FTotalIn, so source bytes
                // beyond the requested range stay unread.
                if (FTotalIn == -1)
                    MaxRead = 32768;
                else
                    MaxRead = (int)SBUtils.min(FTotalIn - FRead, 32768L);
                
                Len = FSourceStream.read(Buf, 0, MaxRead);
                
                FRead = FRead + Len;
                // Cancel is reset every pass; a progress handler that sets it aborts the read with
                // an exception.
                Cancel = TSBBoolean.assign(false);
                if (FOnProgress.method.code != null)
                {
                	
                    FOnProgress.invoke(this, FTotalIn, FRead, Cancel);
                    
                }
                
                if (TSBBoolean.assign(Cancel))
                {
                    throw new EElChunkedEncryptingStreamError("Cancelled by user");
                }
                
                if (Len > 0)
                {
                    OutSize = 0;
        
                    byte[][] arr = new byte[1][];
                    system.fpc_initialize_array_dynarr(arr, 0);
                    arr[0] = OutBuf;
                    
                    // The first call passes an output size of 0 and its return is taken as the
                    // space needed, falling back to the block size when that is 0; the second call
                    // encrypts into the buffer of that size, which is then trimmed to the bytes
                    // actually produced.
                    OutSize = FCrypto.encryptUpdate((byte[]) Buf, 0, Len, arr, 0, OutSize);
                    
                    OutBuf = arr[0];
                    
                    if (OutSize == 0)
                        OutSize = FCrypto.getBlockSize();
                    OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[OutSize], false, true);
                    
                    
                    byte[][] arr1 = new byte[1][];
                    system.fpc_initialize_array_dynarr(arr1, 0);
                    arr1[0] = OutBuf;
                    
                    OutSize = FCrypto.encryptUpdate((byte[]) Buf, 0, Len, arr1, 0, OutSize);
                    
                    OutBuf = arr1[0];
                    
                    // The hash covers the plaintext, not the ciphertext.
                    updateHash((byte[]) Buf, 0, Len);
                    OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[OutSize], false, true);
                }
                else
                {
                    OutBuf = new byte[0];
                }
                
                // Finalizes when the source returns nothing or exactly FTotalIn bytes have been
                // read; with FTotalIn -1 only the first condition can occur. The padding output
                // goes after this pass's ciphertext, at OldSize, with one block reserved for it.
                if ((Len == 0 || FTotalIn == FRead) && !FFinalized)
                {
                    OldSize = (OutBuf != null ? OutBuf.length : 0);
                    OutSize = FCrypto.getBlockSize();
                    OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[OldSize+OutSize], false, true);
                    
                    byte[][] arr2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(arr2, 0);
                    arr2[0] = OutBuf;
                    
                    OutSize = FCrypto.finalizeEncryption(arr2, OldSize, OutSize);
                    
                    OutBuf = arr2[0];
                    
                    OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[OldSize+OutSize], false, true);
                    OutSize = OutSize+OldSize;
                    finalizeHash();
                    FFinalized = true;
                }
                else if (FFinalized)
                {
                    OutSize = 0;
                }
                
                // Only what fits in the caller's remaining space is copied; the rest goes to the
                // spool below.
                Len = SBUtils.min(OutSize, DataLeft);
                
                SBUtils.sbMove(OutBuf, 0, Buffer, Ptr, Len);
                Ptr = Ptr + Len;
                FWritten = FWritten + Len;
                result = result + Len;
                DataLeft = DataLeft - Len;
                
                if (Len < OutSize)
                {
                    writeToSpool(OutBuf, Len, OutSize-Len);
                }
                
                // Example: 40 bytes still wanted and a final pass producing 112 copies 40 and
                // spools 72; DataLeft 0 ends the loop and the next call drains the spool. Once
                // finalized with an empty spool the loop stops, because no more data can come.
                if (FFinalized && (FSpool != null ? FSpool.length : 0) == 0)
                    break;
            }
        }
        
        finally
            {
                OutBuf = new byte[0];
            }
        
        return result;
        
    }
    
    public void write(byte[] Buffer, int Offset, int Count)
    {
        
    }
    
    /**
     * Only reports and never moves: origin ordinal 2 with offset 0 gives FTotalOut, origin ordinal
     * 1 with offset 0 gives FWritten, and anything else gives 0.
     */
    public long seek(long Offset, TSBSeekOrigin Origin)
    {
        long result = 0;
        if (Origin.fpcOrdinal() == 2 && Offset == 0)
        {
            result = FTotalOut;
        }
        else if (Origin.fpcOrdinal() == 1 && Offset == 0)
        {
            result = FWritten;
        }
        else
        result = 0;
        return result;
    }
    
    /**
     * Counts ciphertext delivered, including bytes served from the spool.
     */
    public long getPosition()
    {
        long result = 0;
        result = FWritten;
        return result;
    }
    
    public void setPosition(long Pos)
    {
       
    }
    
    /**
     * The total predicted by the constructor, -1 when the input length is unknown.
     */
    public long getLength()
    {
        long result = 0;
        result = FTotalOut;
        return result;
    }
    
    public void setLength(long NewSize)
    {
        
    }
    
    /**
     * Has no initializer, so every constructor assigns it before it can be used.
     */
    protected TSBProgressEvent FOnProgress;

    /**
     * Returns a deep copy, so changing the returned event does not change the stream's handler;
     * use setOnProgress for that.
     */
    public TSBProgressEvent getOnProgress()
    {
        TSBProgressEvent result = new TSBProgressEvent();
        FOnProgress.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the given event into the existing field object rather than replacing the field.
     */
    public void setOnProgress(TSBProgressEvent value)
    {
        value.fpcDeepCopy(FOnProgress);
    }

    public int getHashAlgorithm()
    {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }
    
    public void setHashAlgorithm(int value)
    {
        FHashAlgorithm = value;
    }
    
    /**
     * Returns the array held in the field itself; it stays empty until finalization, or for good
     * when no hash algorithm is set.
     */
    public byte[] getHashResult()
    {
        byte[] result = new byte[0];
        result = FHashResult;
        return result;
    }
    
    public TElStream getSourceStream()
    {
        TElStream result = null;
        result = FSourceStream;
        return result;
    }
    
    /**
     * Turns true as soon as the padding has been produced, even while the spool still holds
     * ciphertext not yet read.
     */
    public boolean getFinalized()
    {
        boolean result = false;
        result = FFinalized;
        return result;
    }
    
    /**
     * Returns a deep copy, as getOnProgress does; setOnHashResultAvailable copies into the stored
     * event.
     */
    public TNotifyEvent getOnHashResultAvailable()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnHashResultAvailable.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnHashResultAvailable(TNotifyEvent value)
    {
        value.fpcDeepCopy(FOnHashResultAvailable);
    }
}
