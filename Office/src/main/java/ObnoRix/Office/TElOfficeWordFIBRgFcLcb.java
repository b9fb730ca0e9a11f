/*
 * Keeps a table of 8-byte entries as one raw byte array, read and written with a leading 16-bit
 * entry count. loadFromStream sizes the array from that count and fills it, and saveToStream
 * writes the count back as the length divided by 8, followed by the bytes. changeOffsets adds a
 * shift to the 32-bit value at the start of selected entries, keeping those values in step when a
 * shift is applied.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeWordFIBRgFcLcb extends TElOfficeBinaryObject
{
    byte[] FBlob;
        
    public final void setBlob(byte[] Value)
    {
        FBlob = SBUtils.cloneArray(Value);
    }

    @Override
    public void loadFromStream(TElStream Stream)
    {
        int Size = 0;

        if (Stream != null)
        {
            // the stored size counts 8-byte entries
            Size = (this.readUInt16(Stream) & 0xffff);
            byte[][] reuseArray0 = new byte[][] { FBlob };
            // A count of 93 gives 93 << 3 = 744 bytes; a count of 0 gives an empty array, and the
            // read of zero bytes passes the length check.
            SBUtils.setLength(reuseArray0, Size << (short)3);
            FBlob = reuseArray0[0];
            // A short read throws EElOfficeReadError, leaving FBlob sized to the count but only
            // partly filled.
            if (Stream.read(FBlob, 0, FBlob != null ? FBlob.length : 0) !=
               (FBlob != null ? FBlob.length : 0))
                throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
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
            // For a 744-byte blob the count written is 744 >>> 3 = 93, matching what
            // loadFromStream expects.
            this.getBytes16(Stream, (short)((FBlob != null ? FBlob.length : 0) >>> (short)3 & 0xffff));
            Stream.write(FBlob, 0, FBlob != null ? FBlob.length : 0);
        }
        else
        {
            throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
        }
    }

    public final void changeOffsets(int Shift)
    {
        int Offset = 0;
        int k = 0;

        // Blobs shorter than 744 bytes are left untouched; the value at byte 8 is shifted without
        // the sign test applied to later entries.
        if ((FBlob != null ? FBlob.length : 0) >= 744)
        {
            Offset = SBOfficeBinaryCore.bufferToInt32(FBlob, 8);
            Offset += Shift;
            byte[][] reuseArray0 = new byte[][] { FBlob };
            SBOfficeBinaryCore.int32ToBuffer(reuseArray0, 8, Offset);
            FBlob = reuseArray0[0];
            k = 16;
            // Each pass reads the first four bytes of the entry at k and leaves zero and negative
            // values as they are; the second four bytes of each entry are never changed.
            while ((getBlob() != null ? getBlob().length : 0) - 8 > k)
            {
                Offset = SBOfficeBinaryCore.bufferToInt32(FBlob, k);
                if (Offset > 0)
                {
                    Offset += Shift;
                    byte[][] reuseArray1 = new byte[][] { FBlob };
                    SBOfficeBinaryCore.int32ToBuffer(reuseArray1, k, Offset);
                    FBlob = reuseArray1[0];
                }

                k += 8;
                // skip entries that are not offsets
                switch (k)
                {
                    case 56:
                    case 112:
                    case 160:
                    case 360:
                    case 392:
                    case 552:
                    case 696:
                    case 864:
                    case 1048:
                    case 1160:
                        k += 8;
                        break;
                    case 200:
                    case 272:
                    case 304:
                        k += 16;
                        break;
                }

                // Processing stops once k reaches 1312, whatever the blob length; for example,
                // after the entry at 48 is handled k becomes 56, which the switch moves on to 64.
                if (k >= 1312)
                    return;
            }

        }

    }

    /**
     * Returns the field itself, so changes to the returned array change this object's table.
     */
    public byte[] getBlob()
    {
        byte[] result = new byte[0];

        result = FBlob;
        return result;
    }

    public TElOfficeWordFIBRgFcLcb()
    {
        byte[][] reuseArray0 = new byte[][] { FBlob };
        SBUtils.setLength(reuseArray0, 0);
        FBlob = reuseArray0[0];
    }

    @Override
    public void Destroy()
    {
        byte[][] reuseArray0 = new byte[][] { FBlob };
        SBUtils.releaseArray(reuseArray0);
        FBlob = reuseArray0[0];
        super.Destroy();
    }

}
