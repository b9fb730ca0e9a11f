/*
 * Reads and writes a single 16-bit encryption-type value, two bytes long, between a TElStream and
 * a field, with a getter and setter on that field.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeWorkbookFilePass extends TElOfficeBinaryObject
{
    short FEncryptionType;
        
    @Override
    public void loadFromStream(TElStream Stream)
    {
        // A null stream throws EElOfficeReadError; otherwise exactly two bytes are consumed.
        if (Stream != null)
            FEncryptionType = (short)((short)this.readUInt16(Stream) & 0xffff);
        else
        {
            throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
        }
    }

    @Override
    public void saveToStream(TElStream Stream)
    {
        if (Stream != null)
            this.getBytes16(Stream, (short)((short)FEncryptionType & 0xffff));
        else
        {
            throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
        }
    }

    /**
     * A stored value of 0x8000 or more comes back negative, because the short keeps its sign after
     * the 0xffff mask.
     */
    public short getEncryptionType()
    {
        short result = 0;

        result = FEncryptionType;
        result = (short)(result & (short)0xffff);
        result = (short)(result & (short)0xffff);
        return result;
    }

    public void setEncryptionType(short value)
    {
        value = (short)(value & 0xffff);
        value = (short)(value & (short)0xffff);
        FEncryptionType = value;
    }

}
