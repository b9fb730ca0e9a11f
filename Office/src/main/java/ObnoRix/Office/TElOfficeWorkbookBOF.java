/*
 * Reads a fixed 16-byte record body from a TElStream into typed fields. The body holds four 16-bit
 * values, a 32-bit flags value, two single-byte version values, and two trailing bytes that are
 * read and dropped. The getters and setters work only on the in-memory fields. Callers must
 * position the stream at the start of the body before calling loadFromStream, since nothing here
 * checks what the bytes are.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeWorkbookBOF extends TElOfficeBinaryObject
{
    /**
     * 16-bit values are held in signed shorts, so values of 0x8000 and above read as negative.
     */
    short FVers;
    short FDT;
    short FRupBuild;
    short FRupYear;
    int FFlags;
    byte FVerLowestBiff;
    byte FVerLastXLSaved;
        
    @Override
    public void loadFromStream(TElStream Stream)
    {
        // A null stream throws EElOfficeReadError and no field changes.
        if (Stream != null)
        {
            // The byte layout is 4 × 2 + 4 + 1 + 1 + 2 = 16 bytes; changing the read order shifts
            // every later field.
            FVers = (short)((short)this.readUInt16(Stream) & 0xffff);
            FDT = (short)((short)this.readUInt16(Stream) & 0xffff);
            FRupBuild = (short)((short)this.readUInt16(Stream) & 0xffff);
            FRupYear = (short)((short)this.readUInt16(Stream) & 0xffff);
            // The flags are held in an int, so values above 0x7FFFFFFF come back negative.
            FFlags = this.readUInt32(Stream);
            FVerLowestBiff = (byte)((short)this.readUInt8(Stream) & 0xff);
            FVerLastXLSaved = (byte)((short)this.readUInt8(Stream) & 0xff);
            // The last two bytes have no field; reading them leaves the stream at the end of the
            // 16-byte body, ready for whatever follows.
            this.readUInt16(Stream);
        }
        else
        {
            throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
        }
    }

    @Override
    public void saveToStream(TElStream Stream)
    {
        throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NOT_IMPLEMENTED, "Not implemented");
    }

    /**
     * Masking with 0xffff keeps all 16 bits, so the stored value is returned as is, sign included.
     */
    public short getVersion()
    {
        short result = 0;

        result = FVers;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setVersion(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FVers = value;
    }

    public short getDocumentType()
    {
        short result = 0;

        result = FDT;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setDocumentType(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FDT = value;
    }

    public short getRupBuild()
    {
        short result = 0;

        result = FRupBuild;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setRupBuild(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FRupBuild = value;
    }

    public short getRupYear()
    {
        short result = 0;

        result = FRupYear;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setRupYear(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FRupYear = value;
    }

    public int getFlags()
    {
        int result = 0;

        result = FFlags;
        return result;
    }

    public void setFlags(int value)
    {
        FFlags = value;
    }

    /**
     * The byte is widened with 0xff to 0..255 and then cast back, so a stored 0x88 is returned as
     * -120.
     */
    public byte getVersionLowestBiff()
    {
        short result = 0;

        result = FVerLowestBiff;
        result = (short)(result & (short)0xff);
        result = (short)(result & (short)0xff);
        return (byte)result;
    }

    public void setVersionLowestBiff(byte value)
    {
        value = (byte)(value & (short)0xff);
        value = (byte)(value & (short)0xff);
        FVerLowestBiff = value;
    }

    public byte getVersionLastXLSaved()
    {
        short result = 0;

        result = FVerLastXLSaved;
        result = (short)(result & (short)0xff);
        result = (short)(result & (short)0xff);
        return (byte)result;
    }

    public void setVersionLastXLSaved(byte value)
    {
        value = (byte)(value & (short)0xff);
        value = (byte)(value & (short)0xff);
        FVerLastXLSaved = value;
    }

}
