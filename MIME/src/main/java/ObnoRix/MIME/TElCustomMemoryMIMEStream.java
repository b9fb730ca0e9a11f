/*
 * Implements a MIME stream whose content lives in a growable byte array: fMemory holds the bytes,
 * fSize counts the valid ones and fPosition is the read/write cursor. The read, write and seek
 * methods move the cursor through the array and grow it when a write runs past the end. The
 * capacity methods resize the array separately from the logical size. The load and save methods
 * move data between this buffer and another stream or a file, and they restore the cursor
 * afterwards. The indexed accessors read single bytes and two-byte words by a 1-based index
 * without moving the cursor.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElCustomMemoryMIMEStream extends TElCustomMIMEStream 
{

    /**
     * Backing buffer; its length is the capacity, and only the first fSize bytes are content.
     */
    protected byte[] fMemory = new byte[0];

    /**
     * Count of valid bytes; writes raise it, and it stays within the buffer length.
     */
    protected long fSize;

    /**
     * Zero-based cursor for read and writeEx; internalSeek keeps it between 0 and fSize.
     */
    protected long fPosition;

    /**
     * Step used when an empty buffer first grows and as the rounding unit in internalSetCapacity.
     */
    protected int fMemoryDelta;

    /**
     * Computes the target from the origin and then clamps it into 0..fSize. For soEnd, and for any
     * other origin, Offset counts backward from the end, so with fSize 100 an Offset of 10 gives
     * 90.
     */
    protected final long internalSeek(long Offset, TSeekOrigin Origin)
    {
        long result = 0;
        switch (Origin)
        {
            case soBeginning: 
                result = Offset;
                break;
            case soCurrent: 
                result = fPosition + Offset;
                break;
            case soEnd: 
                result = fSize - Offset;
                break;
            default: 
                result = fSize - Offset;
                break;
        }

        // Values past the end are clamped to fSize, and negative values are clamped to 0, so
        // seeking never extends the stream.
        if (fSize >= result)
        {
            if (result < 0)
            {
                result = 0;
            }

        }
        else
        {
            result = fSize;
        }

        if (fPosition != result)
        {
            fPosition = result;
        }

        result = fPosition;
        return result;
    }

    /**
     * Adopts the given array as both content and capacity, so its whole length counts as data, and
     * rewinds the cursor.
     */
    public final void setMemory(byte[] Value)
    {
        fMemory = Value;
        fSize = (fMemory != null) ? fMemory.length : 0;
        fPosition = 0;
    }

    /**
     * Zero or negative values fall back to the default step of 8192.
     */
    public final void setMemoryDelta(int Value)
    {
        if (Value < 1)
        {
            Value = 8192;
        }

        fMemoryDelta = Value;
    }

    /**
     * The index is 1-based, so Index 1 reads fMemory[0]. An index of 0 or one past fSize yields 0
     * instead of throwing.
     */
    protected byte getBytes(long Index)
    {
        short result = 0;
        if ((Index <= 0) || (Index > fSize))
        {
            result = 0;
        }
        else
        {
            result = (short)(fMemory[(int)(Index - 1)] & 255);
        }

        return (byte)result;
    }

    /**
     * Writes only inside 1..fSize; indexes outside that range are ignored, so this never grows the
     * stream.
     */
    protected void setBytes(long Index, byte b)
    { short Value = (short)(b & 255);
        if ((Index > 0) && (Index <= fSize))
        {
            fMemory[(int)(Index - 1)] = (byte)Value;
        }

    }

    /**
     * Same 1-based, zero-on-out-of-range rule as getBytes.
     */
    protected byte getChars(long Index)
    {
        short result = 0;
        if ((Index <= 0) || (Index > fSize))
        {
            result = 0;
        }
        else
        {
            result = (short)(fMemory[(int)(Index - 1)] & 255);
        }

        return (byte)result;
    }

    protected void setChars(long Index, byte b)
    { short Value = (short)(b & 255);
        if ((Index > 0) && (Index <= fSize))
        {
            fMemory[(int)(Index - 1)] = (byte)Value;
        }

    }

    /**
     * The word index is 1-based and maps to the byte offset (Index-1)*2, read little-endian. When
     * only one byte is left, that byte is returned alone; for example, with fSize 5 and Index 3
     * the offset is 4 and only fMemory[4] is used.
     */
    protected short getWords(long Index)
    {
        short result = 0;
        Index = (Index - 1) << 1;
        if ((Index < 0) || (Index >= fSize))
        {
            result = 0;
        }
        else
        if (fSize - Index <= 1)
        {
            result = (short)(fMemory[(int)Index] & 255);
        }
        else
        {
            result = (short)((short)((short)(fMemory[(int)(Index + 1)] & 255) << 8) | (fMemory[(int)Index] & 255));
        }

        return result;
    }

    /**
     * Uses the same offset mapping as getWords. A trailing lone byte receives only the low half of
     * the value, and offsets at or past fSize are ignored.
     */
    protected void setWords(long Index, short s)
    { int Value = s & 65535;
        Index = (Index - 1) << 1;
        if ((Index >= 0) && (Index < fSize))
        {
            if (fSize - Index <= 1)
            {
                fMemory[(int)Index] = (byte)(Value & 255);
            }
            else
            {
                fMemory[(int)(Index + 1)] = (byte)(Value >> 8 & 255);
                fMemory[(int)Index] = (byte)(Value & 255);
            }

        }

    }

    /**
     * Reinterprets the little-endian word at the same 1-based word index as a char.
     */
    protected char getWChars(long Index)
    {
        char result = 0;
        result = (char)(getWords(Index) & 65535);
        return result;
    }

    protected void setWChars(long Index, char Value)
    {
        setWords(Index, (short) Value);
    }

    /**
     * Grows the buffer only when NewCapacity exceeds the current length, and never shrinks it. For
     * a power-of-two delta, the final size is NewCapacity rounded up to a multiple of the delta.
     * For example, with delta 8192, length 8192, fSize 8192 and NewCapacity 8200, the result is
     * 16384.
     */
    protected final void internalSetCapacity(long NewCapacity)
    {
        long n = 0;
        n = (fMemory != null) ? fMemory.length : 0;
        if ( NewCapacity > n )
        {
            if ( n > 0 )
            {
                n <<= 1;
            }
            else
            {
                n = getMemoryDelta();
            }

            if ( NewCapacity > n )
            {
                n = NewCapacity;
            }

            // This rounding replaces the doubled value, so the result follows NewCapacity rather
            // than twice the old length.
            if ( (n > 0) && (n != fSize) )
            {
                long mask = ~((getMemoryDelta() - 1));
                n = (( NewCapacity + (getMemoryDelta() - 1) ) & mask);
            }

            fMemory = (byte[])system.fpc_setlength_dynarr_generic(fMemory, new byte[(int)n], false, true);
        }

    }

    @Override
    public long getCapacity()
    {
        long result = 0;
        result = (fMemory != null) ? fMemory.length : 0;
        return result;
    }

    /**
     * Sets the buffer length exactly, with no rounding. If the new capacity is below fSize, the
     * size is cut down too, so fSize never exceeds the buffer.
     */
    @Override
    public void setCapacity(long NewCapacity)
    {
        if ( NewCapacity >= 0 )
        {
            if ( ((fMemory != null) ? fMemory.length : 0) != NewCapacity )
            {
                {
                    fMemory = (byte[])system.fpc_setlength_dynarr_generic(fMemory, new byte[(int)NewCapacity], false, true);
                }

                if ( fSize > NewCapacity )
                    setSize(NewCapacity);

            }

        }

    }

    /**
     * Resizes the buffer to exactly NewSize, so the capacity equals the size afterwards. Negative
     * sizes become 0.
     */
    protected final void internalSetSize(long NewSize)
    {
        if ( NewSize < 0 )
            NewSize = 0;

        {
            fMemory = (byte[])system.fpc_setlength_dynarr_generic(fMemory, new byte[(int)NewSize], false, true);
        }

        fSize = NewSize;
        if ( fSize != 0 )
        {
            // The cursor is pulled back to fSize-1, not fSize. With size 10 and position 10,
            // shrinking to 5 leaves the position at 4.
            if (fSize - 1 < fPosition)
                fPosition = fSize - 1;

        }
        else
        {
            fPosition = 0;
        }

    }

    @Override
    public void setSize(long NewSize)
    {
        internalSetSize(NewSize);
    }

    /**
     * Replaces the whole content with the string's bytes. Clearing first resets the cursor to 0,
     * and a null or empty string leaves the stream empty.
     */
    protected final void setAnsiString(AnsistringClass sValue)
    {
        int Len = 0;
        clear(0);
        Len = (sValue == null ? 0 : sValue.length());
        if ( Len != 0 )
        {
            fMemory = SBUtils.bytesOfString(sValue);
            // Sizing to the new array's own length makes every byte of the string count as
            // content.
            setSize((fMemory != null) ? fMemory.length : 0);
        }

    }

    protected final void setWideString(String wsValue)
    {
        int Len = 0;
        clear(0);
        Len = (wsValue == null ? 0 : wsValue.length());
        if ( Len != 0 )
        {
            fMemory = SBUtils.wideBytesOf(wsValue);
            setSize((fMemory != null) ? fMemory.length : 0);
        }

    }

    /**
     * An empty stream yields null rather than an empty string.
     */
    protected final AnsistringClass getAnsiString()
    {
        AnsistringClass result = null;
        if ( fSize != 0 )
        {
            result = SBStrUtils.stringOfEx(fMemory, 0, fSize - 1);
        }
        else
        {
            result = null;
        }

        return result;
    }

    protected final String getWideString()
    {
        String result = "";
        int Len = 0;
        // Fewer than two bytes make no complete wide character, so for example fSize 1 returns "".
        Len = (int)(fSize / 2);
        if ( Len != 0 )
        {
            result = SBStrUtils.wideStringOfEx(fMemory, 0, fSize - 1);
        }
        else
        {
            result = "";
        }

        return result;
    }

    protected AnsistringClass getAnsiData()
    {
        AnsistringClass result = null;
        result = getAnsiString();
        return result;
    }

    protected void setAnsiData(AnsistringClass Value)
    {
        setAnsiString(Value);
    }

    protected String getWideData()
    {
        String result = "";
        result = getWideString();
        return result;
    }

    protected void setWideData(String Value)
    {
        setWideString(Value);
    }

    /**
     * Starts empty with no preallocated buffer and the default delta of 8192.
     */
    public TElCustomMemoryMIMEStream()
    {
        super();
        fSize = 0;
        fPosition = 0;
        fMemoryDelta = 8192;
    }

    /**
     * Preallocates ACapacity bytes while the size stays 0, so early writes need no regrowth. Zero
     * or negative values allocate nothing.
     */
    public TElCustomMemoryMIMEStream(long ACapacity)
    {
        super();
        fSize = 0;
        fPosition = 0;
        fMemoryDelta = 8192;
        if ( ACapacity > 0 )
        {
            fMemory = (byte[])system.fpc_setlength_dynarr_generic(fMemory, new byte[(int)ACapacity], false, true);
        }

    }

    @Override
    public void Destroy()
    {
        // Shrinks the buffer to zero length before the base teardown runs.
        clear(0);
        super.Destroy();
    }

    /**
     * Adopts the array as-is and treats only its first ASize bytes as content. With a 100-byte
     * array, ASize 40 gives size 40, while ASize 0 or 150 gives 100.
     */
    public final void setMemory(byte[] Value, long ASize)
    {
        long vSize = 0;
        fMemory = Value;
        vSize = (fMemory != null) ? fMemory.length : 0;
        if ( (ASize <= 0) || (ASize > vSize) )
            ASize = vSize;

        fSize = ASize;
        fPosition = 0;
    }

    /**
     * Writes from the cursor to the end, or at most Count bytes when Count is 0 or more. With
     * fSize 100, position 30 and Count 50 it asks for 50 bytes; with Count -1 it asks for 70. The
     * cursor is restored even if copying throws.
     */
    public final long saveToStream(TElStream Stream, long Count)
    {
        long result = 0;
        long vSavePos = 0;
        long iCount = 0;
        if (fSize == 0 || fSize <= fPosition || Stream == null)
        {
            result = 0;
        }
        else
        {
            vSavePos = fPosition;
            try 
            {
                iCount = fSize - fPosition;
                if ( Count >= 0 && Count < iCount)
                    iCount = Count;

                result = _CopyTo(Stream, iCount);
            }
            finally{
                fPosition = vSavePos;
            }
        }

        return result;
    }

    /**
     * Opens the file for writing and empties it first, so old bytes beyond the new data do not
     * survive. The holder array lets freeAndNil release the stream and store the cleared reference
     * back.
     */
    public final long saveToFileEx(String FileName, long Count)
    {
        long result = 0;
        TElFileStream fs = null;
        fs = new TElFileStream(FileName, "rw", false);
        try 
        {
            fs.setLength(0);
            result = saveToStream(fs, Count);
        }
        finally{
            Object[] holder = new Object[] { fs };
            SBUtils.freeAndNil(holder);
            fs = (TElFileStream)holder[0];
        }

        return result;
    }

    /**
     * Saves the entire content by rewinding for the call and then restoring the caller's position.
     * A short write is reported as an ElStreamException.
     */
    public final void saveToFile(String FileName)
    {
        long iPos = 0;
        iPos = fPosition;
        try 
        {
            fPosition = 0;
            if ( saveToFileEx(FileName, fSize) != fSize )
                throw new ElStreamException("Stream write error");

        }
        finally{
            fPosition = iPos;
        }

    }

    /**
     * Copies from Stream into this buffer at the cursor. Count 0 does nothing, a negative Count
     * takes the source's whole length, and a positive Count caps it. The capacity is raised once
     * beforehand so the copy does not regrow step by step. Afterwards the cursor returns to where
     * the loaded data starts.
     */
    public final long loadFromStream(TElStream Stream, long Count)
    {
        long result = 0;
        long iCount = 0;
        long iPos = 0;
        result = 0;
        if ( (Stream == null) || (Count == 0) )
        {
            return result;
        }

        iCount = Stream.getLength();
        if ( (iCount <= 0) || (Stream.getPosition() >= iCount) )
        {
            return result;
        }

        if ( (Count > 0) && (Count < iCount) )
        {
            iCount = Count;
        }

        if ( getCapacity() < fPosition + iCount )
            setCapacity(fPosition + iCount);
        iPos = fPosition;
        try 
        {
            result = SBMIMEStream.writeStreamToStream(Stream, this, iCount);
        }
        finally{
            fPosition = iPos;
        }

        return result;
    }

    /**
     * Opens the file read-only and always releases it, even when loading throws.
     */
    public final long loadFromFileEx(String FileName, long Count)
    {
        long result = 0;
        TElFileStream fs = null;
        fs = new TElFileStream(FileName, "r", false);
        try 
        {
            result = loadFromStream(fs, Count);
        }
        finally{
            Object[] holder = new Object[] { fs };
            SBUtils.freeAndNil(holder);
            fs = (TElFileStream)holder[0];
        }

        return result;
    }

    /**
     * The file replaces the content, so the stream is emptied first. On any failure the stream is
     * emptied before the exception is rethrown, so no partial load remains. On success the spare
     * capacity is trimmed and reading starts at 0.
     */
    public final void loadFromFile(String FileName)
    {
        clear(0);
        try 
        {
            loadFromFileEx(FileName, -1);
            squeeze();
            fPosition = 0;
        }

        catch (Throwable exception)
        {
            clear(0);
            throw exception;
        }

    }

    /**
     * Copies the smaller of Count and the bytes left, then advances the cursor. With size 10,
     * position 7 and Count 5, 3 bytes are read; at the end it returns 0.
     */
    @Override
    public int read(byte[] Buffer, int Offset, int Count)
    {
        int result = 0;
        if ( (fPosition < 0) || (Count < 0) )
        {
            result = 0;
            return result;
        }

        result = (int)(fSize - fPosition);
        if ( result > 0 )
        {
            if ( Count < result )
                result = Count;

            SBUtils.sbMove(fMemory, (int)fPosition, Buffer, Offset, result);
            fPosition += result;
        }
        else
        {
            result = 0;
        }

        return result;
    }

    /**
     * Writing past the end extends the stream: with size 10, position 8 and Count 5, the size
     * becomes 13. The capacity is grown through internalSetCapacity before the copy so the target
     * range exists.
     */
    @Override
    public int writeEx(byte[] Buffer, int Offset, int Count)
    {
        int result = 0;
        long Pos = 0;
        if ( (fPosition < 0) || (Count <= 0) || ((Buffer != null ? Buffer.length : 0) - Offset <= 0 ))
        {
            result = 0;
            return result;
        }

        Pos = fPosition + Count;
        if ( Pos > 0 )
        {
            if ( fSize < Pos )
            {
                if ( getCapacity() < Pos )
                    internalSetCapacity(Pos);

                fSize = Pos;
            }

            SBUtils.sbMove(Buffer, Offset, fMemory, (int)fPosition, Count);
            fPosition = Pos;
            result = Count;
        }
        else
        {
            result = 0;
        }

        return result;
    }

    @Override
    public long getLength()
    {
        long result = 0;
        result = fSize;
        return result;
    }

    /**
     * Resizes the buffer exactly, the same path as setSize.
     */
    @Override
    public void setLength(long NewSize)
    {
        internalSetSize(NewSize);
    }

    @Override
    public long getPosition()
    {
        long result = 0;
        result = fPosition;
        return result;
    }

    /**
     * Positions past the end are clamped to the current size, not extended.
     */
    @Override
    public void setPosition(long Pos)
    {
        internalSeek(Pos, TSeekOrigin.soBeginning);
    }

    @Override
    public long seek(long Offset, TSeekOrigin Origin)
    {
        long result = 0;
        result = internalSeek(Offset, Origin);
        return result;
    }

    /**
     * Empties the content and resizes the buffer to NewCapacity (negative counts as 0). A positive
     * value keeps a buffer ready for reuse.
     */
    public final void clear(long NewCapacity)
    {
        long OLDCapacity = 0;
        if ( NewCapacity < 0 )
            NewCapacity = 0;

        byte[] memory = getMemory();
        OLDCapacity = (memory != null) ? memory.length : 0;
        if ( OLDCapacity != NewCapacity )
        {
            fMemory = (byte[])system.fpc_setlength_dynarr_generic(fMemory, new byte[(int)NewCapacity], false, true);
        }

        fSize = 0;
        fPosition = 0;
    }

    /**
     * Trims the spare capacity so the buffer length equals fSize.
     */
    @Override
    public void squeeze()
    {
        if ( getCapacity() != fSize )
            setCapacity(fSize);

    }

    /**
     * Makes sure at least Count free bytes exist beyond fSize. With capacity 100, size 80 and
     * Count 50, 20 are free, so the capacity becomes 130. An unallocated buffer gets exactly Count
     * bytes.
     */
    @Override
    public void reserve(int Count)
    {
        long iReserved = 0;
        long iCapacity = 0;
        if ( Count > 0 )
        {
            iCapacity = getCapacity();
            if ( iCapacity != 0 )
            {
                iReserved = iCapacity - fSize;
                if ( Count > iReserved )
                    setCapacity(iCapacity + (Count - iReserved));

            }
            else
            {
                setCapacity(Count);
            }

        }

    }

    /**
     * Number of bytes between the cursor and the end.
     */
    public final long sizePos()
    {
        long result = 0;
        result = fSize - fPosition;
        return result;
    }

    /**
     * Returns the live buffer itself, which may be longer than fSize.
     */
    public byte[] getMemory()
    {
        byte[] result = new byte[0];
        result = fMemory;
        return result;
    }

    public int getMemoryDelta()
    {
        int result = 0;
        result = fMemoryDelta;
        return result;
    }

    public static TElCustomMemoryMIMEStream create__fpcvirtualclassmethod__(Class cls) {
        TElCustomMemoryMIMEStream result = null;
        result = new TElCustomMemoryMIMEStream();
        return result;
    }

    /**
     * Calls the factory named create__fpcvirtualclassmethod__ through a procedure variable bound
     * to cls, so the method found for cls decides which instance is built.
     */
    public static TElCustomMemoryMIMEStream create(Class cls) {
        CreateProcVar pv = new CreateProcVar();
        TElCustomMemoryMIMEStream result = null;
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class<?>[] { Class.class }).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    public static TElCustomMemoryMIMEStream create__fpcvirtualclassmethod__(Class<? extends TElCustomMemoryMIMEStream> cls, long ACapacity) {
        TElCustomMemoryMIMEStream result = null;
        result = new TElCustomMemoryMIMEStream(ACapacity);
        return result;
    }

    /**
     * Same dispatch as the parameterless create, passing ACapacity through to the capacity
     * factory.
     */
    public static TElCustomMemoryMIMEStream create(Class<? extends TElCustomMemoryMIMEStream> cls, long ACapacity) {
        CreateCapacityProcVar pv = new CreateCapacityProcVar();
        TElCustomMemoryMIMEStream result = null;
        new CreateCapacityProcVar(cls, "create__fpcvirtualclassmethod__", new Class<?>[] { Class.class , long.class }).fpcDeepCopy(pv);
        result = pv.invoke(ACapacity);
        return result;
    }

    /**
     * Procedure variable for the parameterless factory; invoke casts the reflective result back to
     * the stream type.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class<?>[] params)
        {
            super(inst, methodName, params);
        }

        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateProcVar() {}
        public final TElCustomMemoryMIMEStream invoke()
        {
            TElCustomMemoryMIMEStream result = null;
            result = (TElCustomMemoryMIMEStream)invokeObjectFunc(new Object[0]);
            return result;
        }

    }

    /**
     * Procedure variable for the capacity factory; invoke boxes ACapacity into the argument array.
     */
    private static final class CreateCapacityProcVar extends FpcBaseProcVarType
    {
        public CreateCapacityProcVar(Object inst, String methodName, Class<?>[] params)
        {
            super(inst, methodName, params);
        }

        public CreateCapacityProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateCapacityProcVar() {}
        public final TElCustomMemoryMIMEStream invoke(long ACapacity)
        {
            TElCustomMemoryMIMEStream result = null;
            result = (TElCustomMemoryMIMEStream)invokeObjectFunc(new Object[] { ACapacity });
            return result;
        }

    }

}
