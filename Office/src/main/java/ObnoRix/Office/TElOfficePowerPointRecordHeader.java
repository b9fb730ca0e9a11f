/*
 * Reads and writes the fixed 8-byte header that precedes a record: one 16-bit word packing a 4-bit
 * version into its low bits and a 12-bit instance above it, then a 16-bit type and a 32-bit
 * length. loadFromStream splits the packed word into the version and instance fields, and
 * saveToStream rebuilds it from them and writes the three values in the same order. Either method
 * throws when given a null stream.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficePowerPointRecordHeader extends TElOfficeBinaryObject
{
    byte FRecordVersion;
    short FRecordInstance;
    short FRecordType;
    int FRecordLength;

    public byte getRecordVersion()
    {
        byte result = 0;
        // The masks don't change the bits, so the stored byte comes back as is; the setter
        // likewise keeps all 8 bits even though only the low 4 are saved.
        result = (byte)(FRecordVersion & 0xFF & (byte)0xFF);
        return result;
    }

    public void setRecordVersion(byte recordVersion)
    {
        FRecordVersion = (byte)(recordVersion & (byte)0xFF & (byte)0xFF);
    }
    
    public short getRecordInstance()
    {
        short result = 0;
        result = (short)(FRecordInstance & 0xFFFF & (short)0xFFFF);
        return result;
    }

    public void setRecordInstance(short recordInstance)
    {
        // All 16 bits are kept here, but saveToStream shifts the instance left by 4 within a
        // short, so only its low 12 bits reach the stream.
        FRecordInstance = (short)(recordInstance & 0xFFFF & (short)0xFFFF);
    }
    
    public short getRecordType()
    {
        short result = 0;
        result = (short)(FRecordType & 0xFFFF & (short)0xFFFF);
        return result;
    }

    public void setRecordType(short recordType)
    {
        FRecordType = (short)(recordType & 0xFFFF & (short)0xFFFF);
    }

    public int getRecordLength()
    {
        int result = 0;
        result = FRecordLength;
        return result;
    }

    public void setRecordLength(int value)
    {
        FRecordLength = value;
    }

    @Override
    public void loadFromStream(TElStream Stream)
    {
        if (Stream != null)
        {
            // low 4 bits hold the version, upper 12 bits the instance
            FRecordInstance = (short)(readUInt16(Stream) & 0xFFFF);
            // The version must be taken from the raw word before the next line shifts it away,
            // since the instance field briefly holds the whole word.
            FRecordVersion = (byte)((byte)(FRecordInstance & 0xF) & 0xFF);
            // Masking to 0xFFFF first makes the shift unsigned: for a raw word 0x123F the version
            // becomes 0xF and the instance 0x123.
            FRecordInstance = (short)((short)((FRecordInstance & 0xFFFF & (short)0xFFFF) >>> 4) & (short)0xFFFF);
            FRecordType = (short)(readUInt16(Stream) & 0xFFFF);
            FRecordLength = readUInt32(Stream);
        }
        else
            throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
    }

    @Override
    public void saveToStream(TElStream Stream)
    {
        short LActualRecordInstance;
        if (Stream != null)
        {
            // pack version into the low 4 bits and instance into the upper 12 bits
            LActualRecordInstance = (short)((short)(FRecordVersion & 0xFF & (short)0xFF) & 0xF);
            // Example: version 0xF and instance 0x123 give 0x123F; an instance of 0x1234 would
            // lose its top digit in the short cast and be saved as 0x234.
            LActualRecordInstance = (short)(LActualRecordInstance | (short)((FRecordInstance & 0xFFFF & (short)0xFFFF) << 4));
            getBytes16(Stream, (short)(LActualRecordInstance & 0xFFFF));
            getBytes16(Stream, (short)(FRecordType & 0xFFFF & (short)0xFFFF));
            getBytes32(Stream, FRecordLength);
        }
        else
            throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
    }
};
