/*
 * Reads and writes single directory records as fixed 128-byte blocks through the inherited virtual
 * stream. It converts between those bytes and a TSBCompoundFileDirectoryEntry using the
 * SBCompoundFileBase helpers.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElCompoundFileDirectoryStream extends TElCompoundFileVirtualStream
{

    public final int read(TSBCompoundFileDirectoryEntry Value)
    {
        byte[] buffer = new byte[0];
        int result = 0;

        buffer = (byte[]) system.fpc_setlength_dynarr_generic( buffer, new byte[128], false,true);

        // Value is filled only when all 128 bytes arrive; after a short read it is left unchanged,
        // and the shortfall shows in the returned count.
        result = read( buffer, 0, buffer == null ? 0 : buffer.length);
        if ((buffer == null ? 0 : buffer.length) == result)
            SBCompoundFileBase.getCompoundFileDirectoryEntryFromByteArray( buffer, 0, Value);

        byte[][] bufferRef = new byte[][] { buffer };
        SBUtils.releaseArray( bufferRef);
        buffer = bufferRef[0];

        return result;

    }

    public final int write(TSBCompoundFileDirectoryEntry Value)
    {
        byte[] buffer = new byte[0];
        int result = 0;

        buffer = (byte[]) system.fpc_setlength_dynarr_generic( buffer, new byte[128], false,true);

        byte[][] bufferRef = new byte[][] { buffer };
        SBCompoundFileBase.getByteArrayFromCompoundFileDirectoryEntry( Value, bufferRef, 0);
        buffer = bufferRef[0];
        // Returns the byte count reported by the inherited write for the full 128-byte buffer.
        result = write( buffer, buffer == null ? 0 : buffer.length);

        byte[][] releaseRef = new byte[][] { buffer };
        SBUtils.releaseArray( releaseRef);
        buffer = releaseRef[0];

        return result;

    }


    public TElCompoundFileDirectoryStream(TElCompoundFileStorage Storage)

    {
        super( Storage);
    }


    public TElCompoundFileDirectoryStream(TElCompoundFileStorage Storage, TElCompoundFileStreamEntry StreamEntry)

    {
        super( Storage, StreamEntry);
    }

    public TElCompoundFileDirectoryStream() { };
}
