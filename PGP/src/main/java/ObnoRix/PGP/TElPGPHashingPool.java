/*
 * Feeds the same input to every hash function it holds, so one pass over the data yields a digest
 * for each of several algorithms. In binary mode, update sends bytes straight to internalUpdate.
 * In text mode, updateText rewrites every line ending as CRLF and, unless FCompMode is set, drops
 * trailing whitespace from each line; bytes whose handling depends on later input wait in FSpool
 * across calls. In text mode nFinalize must follow the last update to hash what remains spooled,
 * and reset or clear empty the spool before new data. add creates the hash functions, while
 * remove, clear and Destroy release them.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPHashingPool extends TObject
{
    /**
     * Hash functions held by the pool, in the order add appended them; every update reaches them
     * in this order.
     */
    ArrayList FHashFunctions = new ArrayList();
    boolean FDataIsText = false;
    boolean FCompMode = false;
    /**
     * Text-mode input not yet hashed: the unfinished last line, trailing whitespace whose fate
     * depends on what follows, or a final CR or LF that may pair with the first byte of the next
     * call.
     */
    byte[] FSpool;
    
    public final int getCount()
    {
    	int result = 0;
        result = FHashFunctions.getCount();
        return result;
    }
    
    // Hashes complete lines with CRLF endings; outside compatibility mode trailing whitespace
    // of each line is dropped and that of the unfinished line is held back in FSpool
    final void updateText(byte[] Buffer, int StartIndex, int Size)
    {
    	TSBPGPMDUpdateTextVars nestedVars = new TSBPGPMDUpdateTextVars();
        int Index = 0;
        int OldSize = 0;
        int EOLLen = 0;
        int Offset = 0;
        EOLLen = 0;
        OldSize = ((FSpool != null) ? FSpool.length : 0);
        byte[][] spoolBox = new byte[1][];
        system.fpc_initialize_array_dynarr(spoolBox,0);
        byte[][] spoolRef = spoolBox;
        spoolRef[0] = FSpool;
        SBUtils.setLength(spoolRef,OldSize + Size);
        FSpool = spoolRef[0];
        // New bytes are appended to the spool, and the search always starts at spool offset 0, so
        // a line split across calls is treated as one line.
        SBUtils.sbMove(Buffer, StartIndex, FSpool, OldSize, Size);
        byte[] spoolData = FSpool;
        int[] eolLenRef = new int[1];
        eolLenRef[0] = EOLLen;
        Index = getEndOfLineIndex(nestedVars, spoolData,0,Size + OldSize,eolLenRef);
        EOLLen = eolLenRef[0];
        while (true)
        {
            if (Index < 0)
                break;
            // Offset walks back from just before the line ending over whitespace; for a spool "ab
            // \r\ncd", Index is 3, EOLLen is 2, Offset stops at 1, and "ab" is hashed followed by
            // CRLF.
            Offset = Index - 1;
            if (!FCompMode)
            {
                while (true)
                {
                    if (Offset < 0)
                        break;
                    else
                    {
                        if (!SBPGPUtils.isWhitespace((byte)(FSpool[Offset] & 0xff)))
                            break;
                        Offset--;
                    }
                }
            }
            // A line made only of whitespace leaves Offset at -1, so only its CRLF is hashed.
            if (Offset >= 0)
                internalUpdate(FSpool, 0,Offset + 1);
            internalUpdate(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0,2);
            // The line and its EOLLen-byte ending are shifted off the front of the spool before
            // the next ending is searched for.
            SBUtils.sbMove(FSpool, Index + EOLLen, FSpool, 0,((FSpool != null) ? FSpool.length : 0) - Index - EOLLen);
            byte[][] shrunkSpoolBox = new byte[1][];
            system.fpc_initialize_array_dynarr(shrunkSpoolBox,0);
            byte[][] shrunkSpoolRef = shrunkSpoolBox;
            shrunkSpoolRef[0] = FSpool;
            SBUtils.setLength(shrunkSpoolRef,((FSpool != null) ? FSpool.length : 0) - Index - EOLLen);
            FSpool = shrunkSpoolRef[0];
            byte[] loopSpoolData = FSpool;
            int[] loopEolLenRef = new int[1];
            loopEolLenRef[0] = EOLLen;
            Index = getEndOfLineIndex(nestedVars, loopSpoolData,0,(FSpool != null) ? FSpool.length : 0,loopEolLenRef);
            EOLLen = loopEolLenRef[0];
        }
        // For the unfinished line, outside compatibility mode Offset lands on the last
        // non-whitespace byte; in compatibility mode the whole spool is hashed except a final
        // CR or LF, which stays spooled until the next call or nFinalize.
        Offset = ((FSpool != null) ? FSpool.length : 0) - 1;
        if (!FCompMode)
        {
            while (true)
            {
                if (Offset < 0)
                    break;
                else
                {
                    if (!SBPGPUtils.isWhitespace((byte)(FSpool[Offset] & 0xff)))
                        break;
                    Offset--;
                }
            }
        }
        else
        {
            Offset = (FSpool != null) ? FSpool.length : 0;
            if ((Offset > 0) && SBPGPUtils.isEOL((byte)(FSpool[Offset - 1] & 0xff)))
                Offset--;
        }
        // Only bytes before Offset are hashed, so outside compatibility mode the last
        // non-whitespace byte stays spooled with the whitespace after it: a spool "cd  " hashes
        // "c" and keeps "d  ". When Offset is 0, nothing is hashed.
        if (Offset > 0)
        {
            internalUpdate(FSpool, 0,Offset);
            SBUtils.sbMove(FSpool, Offset, FSpool, 0,((FSpool != null) ? FSpool.length : 0) - Offset);
            byte[][] tailSpoolBox = new byte[1][];
            system.fpc_initialize_array_dynarr(tailSpoolBox,0);
            byte[][] tailSpoolRef = tailSpoolBox;
            tailSpoolRef[0] = FSpool;
            SBUtils.setLength(tailSpoolRef,((FSpool != null) ? FSpool.length : 0) - Offset);
            FSpool = tailSpoolRef[0];
        }
    }
    
    /**
     * Returns the Buffer position of the first CR or LF within Size bytes from StartIndex and puts
     * its length in EOLLen[0], or returns -1 and leaves EOLLen[0] as given. The scan stops one
     * byte short of the end so the byte after a hit can always be read. A CR or LF in the last
     * position is therefore not reported, and fewer than two bytes always give -1. parentFp is not
     * read.
     */
    public static final int getEndOfLineIndex(TSBPGPMDUpdateTextVars parentFp, byte[] Buffer, int StartIndex, int Size, int[] EOLLen)
    {
    	int result = 0;
        int I1 = 0;
        result = -1;
        {
        	int _stop_ = Size - 2;
            I1 = 0;
            if (I1 <= _stop_)
            {
                do
                {
                    if ((Buffer[I1 + StartIndex] & 0xff) == 13 || (Buffer[I1 + StartIndex] & 0xff) == 10)
                    {
                        // Two equal bytes such as CR CR are not paired, so they count as two
                        // endings with an empty line between.
                        EOLLen[0] = 1;
                        // CR LF or LF CR counts as a single line ending
                        if (((Buffer[I1 + StartIndex + 1] & 0xff) == 13 || (Buffer[I1 + StartIndex + 1] & 0xff) == 10)
                            && (Buffer[I1 + StartIndex + 1] & 0xff) != (Buffer[I1 + StartIndex] & 0xff))
                            EOLLen[0] = 2;
                        result = I1 + StartIndex;
                        break;
                    }
                }
                while (!(I1++ == _stop_)); 
            }
        }
        return result;
    }
    
    /**
     * Passes the same byte range to every hash function in list order; with an empty list the data
     * goes nowhere.
     */
    final void internalUpdate(byte[] Buffer, int StartIndex, int Size)
    {
    	TElHashFunction HashFunction = null;
        int I = 0;
        {
        	int _stop_ = FHashFunctions.getCount() - 1;
            I = 0;
            if (I <= _stop_)
            {
                do
                {
                    HashFunction = ((TElHashFunction)(FHashFunctions.getItem(I)));
                    HashFunction.update(Buffer, StartIndex,Size);
                }
                while (!(I++ == _stop_)); 
            }
        }
    }
    
    final TElHashFunction getHashFunction(int Index)
    {
    	TElHashFunction result = null;
        // Index must lie in 0..getCount()-1; otherwise EElPGPInvalidArgException is raised.
        if ((Index < 0) || (FHashFunctions.getCount() <= Index))
            throw new EElPGPInvalidArgException("Index out of bounds");
        result = ((TElHashFunction)(FHashFunctions.getItem(Index)));
        return result;
    }
    
    public TElPGPHashingPool()
    {
        {
            byte[][] spoolBox = new byte[1][];
            system.fpc_initialize_array_dynarr(spoolBox,0);
            byte[][] spoolRef = spoolBox;
            spoolRef[0] = FSpool;
            // A new pool has an empty spool and no hash functions.
            SBUtils.setLength(spoolRef,0);
            FSpool = spoolRef[0];
        }
    }
    
    @Override
    public void Destroy()
    {
        // clear releases every hash function before the list itself is released.
        clear();
        Object[] listRef = new Object[1];
        listRef[0] = FHashFunctions;
        SBUtils.freeAndNil(listRef);
        FHashFunctions = (ArrayList)listRef[0];
        super.Destroy();
    }
    
    public final int add(int Algorithm, boolean SkipIfExists)
    {
    	int result = 0;
        TElHashFunction HashFunction = null;
        int I = 0;
        int Alg = 0;
        HashFunction = null;
        // The PGP algorithm id is translated only to compare with the algorithms of existing
        // functions; mdInitialize receives the PGP id itself.
        Alg = SBPGPUtils.translateMDAlgorithmFromPGP(Algorithm);
        if (SkipIfExists)
        {
            {
            	int _stop_ = FHashFunctions.getCount() - 1;
                I = 0;
                if (I <= _stop_)
                {
                    do
                    {
                        // With SkipIfExists, the index of the first function of the same algorithm
                        // is returned and nothing new is created.
                        if (((TElHashFunction)(FHashFunctions.getItem(I))).getAlgorithm() == Alg)
                        {
                            result = I;
                            return result;
                        }
                    }
                    while (!(I++ == _stop_)); 
                }
            }
        }
        result = -1;
        try
        {
            TElHashFunction[] functions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(functions,Algorithm);
            HashFunction = functions[0];
        }
        catch (Exception e)
        {
            // If SBUtils.defaultExceptionHandler returns false for the failure, add returns -1 and
            // the list is unchanged; otherwise the exception is thrown again.
            if (!SBUtils.defaultExceptionHandler(e))
                return result;
            throw e;
        }
        result = FHashFunctions.add(HashFunction);
        return result;
    }
    
    public final void clear()
    {
        int I = 0;
        TElHashFunction HashFunction = null;
        {
        	int _stop_ = FHashFunctions.getCount() - 1;
            I = 0;
            if (I <= _stop_)
            {
                do
                {
                    HashFunction = ((TElHashFunction)(FHashFunctions.getItem(I)));
                    Object[] functionRef = new Object[1];
                    functionRef[0] = HashFunction;
                    // Each function goes through freeAndNil before the list is emptied, so a
                    // function fetched earlier through getHashFunctions must not be used
                    // afterwards.
                    SBUtils.freeAndNil(functionRef);
                    HashFunction = (TElHashFunction)functionRef[0];
                }
                while (!(I++ == _stop_)); 
            }
        }
        FHashFunctions.clear();
        {
            byte[][] spoolBox = new byte[1][];
            system.fpc_initialize_array_dynarr(spoolBox,0);
            byte[][] spoolRef = spoolBox;
            spoolRef[0] = FSpool;
            // Spooled text is dropped as well, so no partial line carries over into new data.
            SBUtils.setLength(spoolRef,0);
            FSpool = spoolRef[0];
        }
    }
    
    public final void remove(int Index)
    {
        TElHashFunction HashFunction = null;
        // Same bounds rule as getHashFunction; the function is released before its entry is
        // removed.
        if ((Index < 0) || (FHashFunctions.getCount() <= Index))
            throw new EElPGPInvalidArgException("Index out of bounds");
        HashFunction = ((TElHashFunction)(FHashFunctions.getItem(Index)));
        Object[] functionRef = new Object[1];
        functionRef[0] = HashFunction;
        SBUtils.freeAndNil(functionRef);
        HashFunction = (TElHashFunction)functionRef[0];
        FHashFunctions.removeAt(Index);
    }
    
    public final void reset()
    {
        int I = 0;
        {
        	int _stop_ = FHashFunctions.getCount() - 1;
            I = 0;
            if (I <= _stop_)
            {
                // Each function restarts its state but stays in the list, and the spool is
                // emptied, so the same algorithms can hash a new message.
                do
                    ((TElHashFunction)(FHashFunctions.getItem(I))).reset();
                while (!(I++ == _stop_)); 
            }
        }
        {
            byte[][] spoolBox = new byte[1][];
            system.fpc_initialize_array_dynarr(spoolBox,0);
            byte[][] spoolRef = spoolBox;
            spoolRef[0] = FSpool;
            SBUtils.setLength(spoolRef,0);
            FSpool = spoolRef[0];
        }
    }
    
    public final void nFinalize()
    {
        int Index = 0;
        // In binary mode nothing is held back, so this step does nothing.
        if (FDataIsText)
        {
            if (((FSpool != null) ? FSpool.length : 0) > 0)
            {
                Index = ((FSpool != null) ? FSpool.length : 0) - 1;
                // Outside compatibility mode, all trailing whitespace and line-ending bytes are
                // dropped; in compatibility mode only a single final CR or LF is dropped.
                if (!FCompMode)
                {
                    while (true)
                    {
                        if (Index < 0)
                            break;
                        else
                        {
                            if (!SBPGPUtils.isWhitespace((byte)(FSpool[Index] & 0xff))
                                && !SBPGPUtils.isEOL((byte)(FSpool[Index] & 0xff)))
                                break;
                            Index--;
                        }
                    }
                }
                else if (SBPGPUtils.isEOL((byte)(FSpool[Index] & 0xff)))
                    Index--;
                // A spool "d  " gives Index 0 and hashes "d"; a spool of only whitespace leaves
                // Index at -1 and hashes no text.
                if (Index >= 0)
                    internalUpdate(FSpool, 0,Index + 1);
                // If the spool ended with CR or LF, a CRLF is hashed after the text, so "x\r"
                // hashes "x" then CRLF. FSpool is left as it is, and reset empties it before the
                // pool is reused.
                if (SBPGPUtils.isEOL((byte)(FSpool[((FSpool != null) ? FSpool.length : 0) - 1] & 0xff)))
                    internalUpdate(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0,SBUtils.constLength(SBConstants.CRLFByteArray));
            }
        }
    }
    
    public final void update(byte[] Buffer, int StartIndex, int Size)
    {
        if (!FDataIsText)
            internalUpdate(Buffer, StartIndex,Size);
        else
            updateText(Buffer, StartIndex,Size);
    }
    
    public final void update(TElStream Stream, int Count)
    {
        byte[] Buffer = new byte[0];
        int ChunkSize = 0;
        {
            byte[][] bufferBox = new byte[1][];
            system.fpc_initialize_array_dynarr(bufferBox,0);
            byte[][] bufferRef = bufferBox;
            bufferRef[0] = Buffer;
            SBUtils.setLength(bufferRef,8192);
            Buffer = bufferRef[0];
        }
        // A Count of 0 means the stream length reported by getLength, whatever the current
        // position.
        if (Count == 0)
            Count = (int)Stream.getLength();
        while (true)
        {
            if (Count <= 0)
                break;
            // At most 8192 bytes are read at a time, and a read that returns 0 or less ends the
            // loop, so a short stream stops without error.
            ChunkSize = Stream.read(Buffer, 0,(int)SBUtils.min(8192L,Count));
            if (ChunkSize <= 0)
                break;
            // Each chunk goes through update, so text-mode handling applies to stream input too.
            update(Buffer, 0,ChunkSize);
            Count -= ChunkSize;
        }
        {
            byte[][] releaseBox = new byte[1][];
            system.fpc_initialize_array_dynarr(releaseBox,0);
            byte[][] releaseRef = releaseBox;
            releaseRef[0] = Buffer;
            SBUtils.releaseArray(releaseRef);
            Buffer = releaseRef[0];
        }
    }
    
    public final int getContextByAlgorithm(int Algorithm)
    {
    	int result = 0;
        int I = 0;
        int Alg = 0;
        // Returns the index of the first function whose algorithm matches the translated id, or -1
        // if there is none.
        result = -1;
        Alg = SBPGPUtils.translateMDAlgorithmFromPGP(Algorithm);
        {
        	int _stop_ = FHashFunctions.getCount() - 1;
            I = 0;
            if (I <= _stop_)
            {
                do
                {
                    if (((TElHashFunction)(FHashFunctions.getItem(I))).getAlgorithm() == Alg)
                    {
                        result = I;
                        break;
                    }
                }
                while (!(I++ == _stop_)); 
            }
        }
        return result;
    }
    
    public final TElHashFunction getHashFunctions(int Index)
    {
    	TElHashFunction result = null;
        // Same bounds rule as getHashFunction.
        result = getHashFunction(Index);
        return result;
    }
    
    public boolean getDataIsText()
    {
    	boolean result = false;
        result = FDataIsText;
        return result;
    }
    
    public void setDataIsText(boolean value)
    {
        // update and nFinalize read this flag on every call, so it should be set before any data
        // is fed.
        FDataIsText = value;
    }
    
    public boolean getCompMode()
    {
    	boolean result = false;
        result = FCompMode;
        return result;
    }
    
    public void setCompMode(boolean value)
    {
        // updateText and nFinalize read this flag each time they run, so a change also affects
        // bytes already spooled.
        FCompMode = value;
    }
    
}
