/*
 * Holds a fixed 32-byte header block and moves it between a TElStream and typed fields.
 * loadFromStream reads seven 16-bit values, one 32-bit value, two 8-bit values and three more
 * 32-bit values, in that order. saveToStream writes the same fields back in the same order and
 * widths, so a load followed by a save reproduces the block. The getters and setters only touch
 * the in-memory fields, and nothing reaches a stream until saveToStream is called.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeWordFIBBase extends TElOfficeBinaryObject
{
    /**
     * Each 16-bit field is held in a signed short, so stored values from 0x8000 to 0xFFFF read as
     * negative numbers; mask with 0xffff to get the unsigned value.
     */
    short FIdent;
    short FFIB;
    /**
     * FUnused, FEnvr and the three reserved ints have no accessors here; they are kept so
     * saveToStream writes back exactly what loadFromStream read.
     */
    short FUnused;
    short FLID;
    short FNext;
    short FFlags;
    short FFibBack;
    int FKey;
    byte FEnvr;
    byte FFlags2;
    int FReserved3;
    int FReserved5;
    int FReserved6;
        
    @Override
    public void loadFromStream(TElStream Stream)
    {
        // A null stream throws EElOfficeReadError before any field is changed, so the object keeps
        // its previous values.
        if (Stream != null)
        {
            // The read order fixes the byte layout: 7 × 2 + 4 + 2 × 1 + 3 × 4 = 32 bytes, and
            // reordering these lines shifts every later field.
            FIdent = (short)((short)this.readUInt16(Stream) & 0xffff);
            FFIB = (short)((short)this.readUInt16(Stream) & 0xffff);
            FUnused = (short)((short)this.readUInt16(Stream) & 0xffff);
            FLID = (short)((short)this.readUInt16(Stream) & 0xffff);
            FNext = (short)((short)this.readUInt16(Stream) & 0xffff);
            FFlags = (short)((short)this.readUInt16(Stream) & 0xffff);
            FFibBack = (short)((short)this.readUInt16(Stream) & 0xffff);
            // The 32-bit value is held in an int, so values above 0x7FFFFFFF come back negative.
            FKey = this.readUInt32(Stream);
            FEnvr = (byte)((short)this.readUInt8(Stream) & 0xff);
            FFlags2 = (byte)((short)this.readUInt8(Stream) & 0xff);
            FReserved3 = this.readUInt32(Stream);
            FReserved5 = this.readUInt32(Stream);
            FReserved6 = this.readUInt32(Stream);
        }
        else
        {
            throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
        }
    }

    @Override
    public void saveToStream(TElStream Stream)
    {
        // The fields must be written in exactly the order loadFromStream reads them; a null stream
        // throws EElOfficeWriteError and nothing is written.
        if (Stream != null)
        {
            this.getBytes16(Stream, (short)((short)FIdent & 0xffff));
            this.getBytes16(Stream, (short)((short)FFIB & 0xffff));
            this.getBytes16(Stream, (short)((short)FUnused & 0xffff));
            this.getBytes16(Stream, (short)((short)FLID & 0xffff));
            this.getBytes16(Stream, (short)((short)FNext & 0xffff));
            this.getBytes16(Stream, (short)((short)FFlags & 0xffff));
            this.getBytes16(Stream, (short)((short)FFibBack & 0xffff));
            // FKey is written as the full int, so a negative value produced by loading a key above
            // 0x7FFFFFFF goes back out as the same 32 bits.
            this.getBytes32(Stream, FKey);
            this.getBytes8(Stream, (byte)((short)FEnvr & (short)0xff));
            this.getBytes8(Stream, (byte)((short)FFlags2 & (short)0xff));
            this.getBytes32(Stream, FReserved3);
            this.getBytes32(Stream, FReserved5);
            this.getBytes32(Stream, FReserved6);
        }
        else
        {
            throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
        }
    }

    /**
     * Masking a short with 0xffff keeps all 16 bits, so the stored value comes back unchanged; for
     * example a stored 0xFFFF is returned as -1.
     */
    public short getIdent()
    {
        short result = 0;

        result = FIdent;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setIdent(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FIdent = value;
    }

    public short getFIB()
    {
        short result = 0;

        result = FFIB;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setFIB(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FFIB = value;
    }

    public short getLID()
    {
        short result = 0;

        result = FLID;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setLID(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FLID = value;
    }

    public short getNext()
    {
        short result = 0;

        result = FNext;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setNext(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FNext = value;
    }

    public short getFlags()
    {
        short result = 0;

        result = FFlags;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setFlags(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FFlags = value;
    }

    public short getFibBack()
    {
        short result = 0;

        result = FFibBack;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setFibBack(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FFibBack = value;
    }

    public int getKey()
    {
        int result = 0;

        result = FKey;
        return result;
    }

    public void setKey(int value)
    {
        FKey = value;
    }

    /**
     * The 0xff mask widens the byte to a short in 0..255, but the cast back to byte restores the
     * sign, so a stored 0xF0 is returned as -16.
     */
    public byte getFlags2()
    {
        short result = 0;

        result = FFlags2;
        result = (short)(result & (short)0xff);
        result = (short)(result & (short)0xff);
        return (byte)result;
    }

    public void setFlags2(byte value)
    {
        value = (byte)(value & (short)0xff);
        value = (byte)(value & (short)0xff);
        FFlags2 = value;
    }

}
