/*
 * Reads and writes a 4-byte record header, a 16-bit type followed by a 16-bit size, between a
 * TElStream and two fields; the type must come first in both directions.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeWorkbookRecordInfo extends TElOfficeBinaryObject
{
    short FRecordType;
    short FRecordSize;
        
    @Override
    public void loadFromStream(TElStream Stream)
    {
        if (Stream != null)
        {
            // A null stream throws EElOfficeReadError before either field is read.
            FRecordType = (short)((short)this.readUInt16(Stream) & 0xffff);
            FRecordSize = (short)((short)this.readUInt16(Stream) & 0xffff);
        }
        else
        {
            throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
        }
    }

    @Override
    public void saveToStream(TElStream Stream)
    {
        if (Stream != null)
        {
            // Writes the type and then the size, matching loadFromStream; a null stream throws
            // EElOfficeWriteError.
            this.getBytes16(Stream, (short)((short)FRecordType & 0xffff));
            this.getBytes16(Stream, (short)((short)FRecordSize & 0xffff));
        }
        else
        {
            throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
        }
    }

    public short getRecordType()
    {
        short result = 0;

        result = FRecordType;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setRecordType(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FRecordType = value;
    }

    /**
     * Sizes of 0x8000 bytes or more come back negative, so a caller using the size as a byte count
     * must mask it with 0xffff; for example, a stored 0x9000 returns -28672.
     */
    public short getRecordSize()
    {
        short result = 0;

        result = FRecordSize;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setRecordSize(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FRecordSize = value;
    }

}
