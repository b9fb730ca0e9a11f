/*
 * Moves a byte range between TElStream objects, or inside one stream, in blocks of up to 262144
 * bytes, and defines the numeric event and action codes for tar handling. Each copy seeks by
 * absolute position, so it does not depend on where the streams were left, but it changes their
 * positions.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.system;

public final class SBArcTar
{
    /**
     * Event codes run from 4097 to 4102 and share numbers with the action codes below, so a value
     * only has meaning once you know whether it is an event or an action.
     */
    public static final short TAR_EVENT_EXTRACTION_FAILED = 4097;
    public static final short TAR_EVENT_FILE_ALREADY_EXISTS = 4098;
    public static final short TAR_EVENT_CANNOT_CREATE_FILE = 4099;
    public static final short TAR_EVENT_DIR_ALREADY_EXISTS = 4100;
    public static final short TAR_EVENT_FILE_ALREADY_ADDED = 4101;
    public static final short TAR_EVENT_CRC_MISMATCH = 4102;
    
    public static final short TAR_ACTION_IGNORE = 4097;
    public static final short TAR_ACTION_ABORT = 4098;
    public static final short TAR_ACTION_RETRY = 4099;
    public static final short TAR_ACTION_SKIP = 4100;
    
    /**
     * Copies Size bytes and stops early when Size reaches zero or a read returns no bytes. When
     * Source and Dest are the same stream at the same position, nothing is copied. For example,
     * Size 600000 moves as blocks of 262144, 262144 and 75712 bytes.
     */
    static final void copyStreamPart(TElStream Source, long SourcePosition, TElStream Dest, long DestPosition, long Size)
    {
        byte[] Buffer = new byte[0];
        int Sz = 0;
        Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[262144], false, true);
        // Distinct streams keep their own positions, so one seek on each is enough and the reads
        // and writes then run in sequence.
        if (Dest != Source)
        {
            Source.seek(SourcePosition, TSBSeekOrigin.soFromBeginning);
            Dest.seek(DestPosition, TSBSeekOrigin.soFromBeginning);
            do
            {
                if (Size <= 0)
                {
                    return;
                }
                Sz = (int)SBUtils.min(Size, 262144L);
                Sz = Source.read(Buffer,  0, Sz);
                Dest.write(Buffer,  0, Sz);
                Size -= Sz;
            }
            while (Sz != 0);
        }
        else if (DestPosition < SourcePosition)
        {
            do
            {
                if (Size <= 0)
                {
                    return;
                }
                Sz = (int)SBUtils.min(Size, 262144L);
                // Same stream with the target earlier: reads and writes share one position, so
                // both are re-seeked for each block, and copying front to back never overwrites
                // bytes not yet read.
                Source.seek(SourcePosition, TSBSeekOrigin.soFromBeginning);
                Sz = Source.read(Buffer,  0, Sz);
                Dest.seek(DestPosition, TSBSeekOrigin.soFromBeginning);
                Dest.write(Buffer,  0, Sz);
                Size -= Sz;
                SourcePosition += Sz;
                DestPosition += Sz;
            }
            while (Sz != 0);
        }
        else if (DestPosition > SourcePosition)
        {
            // Overlapping regions moving forward: copy from the end backwards
            SourcePosition += Size;
            // Both positions now point just past their ranges, and each block is taken from the
            // end. For example, Size 300000 copies relative offsets 37856 to 299999 first, then 0
            // to 37855.
            DestPosition += Size;
            do
            {
                if (Size <= 0)
                {
                    return;
                }
                int Req = (int)SBUtils.min(Size, 262144L);
                Source.seek(SourcePosition - Req, TSBSeekOrigin.soFromBeginning);
                Sz = Source.read(Buffer,  0, Req);
                Dest.seek(DestPosition - Req, TSBSeekOrigin.soFromBeginning);
                Dest.write(Buffer,  0, Sz);
                SourcePosition -= Req;
                DestPosition -= Req;
                Size -= Req;
            }
            while (Sz != 0);
        }
    }
    
}
