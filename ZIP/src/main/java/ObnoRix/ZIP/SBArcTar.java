/*
 * Copies a byte range between positions of two streams, including the case where both are the same
 * stream, and defines the tar event and action codes. The event and action sets reuse the values
 * 0x1001 to 0x1004, so a code's meaning depends on which set it is read against.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

public final class SBArcTar
{
    public static final short
        TAR_EVENT_EXTRACTION_FAILED = 0x1001,
        TAR_EVENT_FILE_ALREADY_EXISTS = 0x1002,
        TAR_EVENT_CANNOT_CREATE_FILE = 0x1003,
        TAR_EVENT_DIR_ALREADY_EXISTS = 0x1004,
        TAR_EVENT_FILE_ALREADY_ADDED = 0x1005,
        TAR_EVENT_CRC_MISMATCH = 0x1006,
        /**
         * All Actions
         */
        TAR_ACTION_IGNORE = 0x1001,
        TAR_ACTION_ABORT = 0x1002,
        TAR_ACTION_RETRY = 0x1003,
        TAR_ACTION_SKIP = 0x1004;
    
    static final void copyStreamPart(ObnoRix.Base.TElStream Source, long SourcePosition, 
        ObnoRix.Base.TElStream Dest, long DestPosition, long Size)
    {
        byte[] Buffer;
        int Sz;

        Buffer = new byte[0];
        byte[][] holder = new byte[][] { Buffer };
        SBUtils.setLength(holder, 256 * 1024);
        Buffer = holder[0];
        // Separate streams have independent positions, so one seek each suffices before a chunked
        // sequential copy; a zero-byte read ends the loop early.
        if (Dest != Source)
        {
            Source.seek(SourcePosition, ObnoRix.Base.TSBSeekOrigin.soFromBeginning);
            Dest.seek(DestPosition, ObnoRix.Base.TSBSeekOrigin.soFromBeginning);
            while (Size > 0)
            {
                // Chunks are capped at 262144 bytes, the buffer's 256 KiB length.
                Sz = (int)SBUtils.min(Size, 262144L);
                Sz = Source.read(Buffer, 0, Sz);
                Dest.write(Buffer, 0, Sz);
                Size -= Sz;
                if (Sz == 0)
                    break;
            }
        }
        else
            if (DestPosition < SourcePosition)
            {
                // Same stream with the target before the source: copying forward is safe on
                // overlap because each chunk is read before later source bytes could be
                // overwritten, and the shared position forces a fresh seek before every read and
                // write.
                while (Size > 0)
                {
                    Sz = (int)SBUtils.min(Size, 262144L);
                    Source.seek(SourcePosition, ObnoRix.Base.TSBSeekOrigin.soFromBeginning);
                    Sz = Source.read(Buffer, 0, Sz);
                    Dest.seek(DestPosition, ObnoRix.Base.TSBSeekOrigin.soFromBeginning);
                    Dest.write(Buffer, 0, Sz);
                    Size -= Sz;
                    SourcePosition += Sz;
                    DestPosition += Sz;
                    if (Sz == 0)
                        break;
                }
            }
            else
                if (DestPosition > SourcePosition)
                {
                    // overlapping regions: copy backwards from the end
                    SourcePosition += Size;
                    // Working backwards from the range ends keeps overlapping source bytes from
                    // being overwritten before they are read: Source 0, Dest 100, Size 300 starts
                    // at 300 and 400, reading bytes 0..300 and writing them at 100..400. Equal
                    // positions on one stream match no branch, so nothing is copied.
                    DestPosition += Size;
                    while (Size > 0)
                    {
                        int Req = (int)SBUtils.min(Size, 262144L);
                        Source.seek(SourcePosition - Req, ObnoRix.Base.TSBSeekOrigin.soFromBeginning);
                        Sz = Source.read(Buffer, 0, Req);
                        Dest.seek(DestPosition - Req, ObnoRix.Base.TSBSeekOrigin.soFromBeginning);
                        Dest.write(Buffer, 0, Sz);
                        SourcePosition -= Req;
                        DestPosition -= Req;
                        Size -= Req;
                        if (Sz == 0)
                            break;
                    }
                }
    }
}
