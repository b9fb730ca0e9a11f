/*
 * Defines condition flags, error texts for a file-backed storage, and composeETag, which packs a
 * modification time and a size into a 16-byte tag; two objects with the same Unix time and size
 * get the same tag.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.system;

public final class SBFileDataStorage
{
    /**
     * The flag values are distinct bits (1 and 2), so each condition occupies its own bit.
     */
    public static int fdscETag = 1;
    public static int fdscModTime = 2;

    static final String SOperationInterruptedByUser = "Operation interrupted by user";
    static final String SObjectAlreadyExists = "Object already exists";
    static final String SObjectDoesNotExist = "Object does not exist";
    static final String SBadParameters = "Bad parameters";
    static final String SFailedToCopyObject = "Failed to copy object";
    static final String SFileInaccessible = "Storage file is inaccessible";
    static final String SPreconditionFailed = "Precondition failed";
    static final String SAttemptToAccessMetadataFilesInEmbMDMode = "An attempt to access external metadata objects was performed while in embedded metadata mode";
    static final String SInvalidFileExtensions = "Data file extension cannot equal metadata file extension";

    // ETag is the 64-bit Unix modification time followed by the 64-bit size
    public static final byte[] composeETag(Date ModTime, long Size)
    {
        byte[] result = new byte[0];
        byte[] ETagBuf = new byte[0];
        long UMT = 0;

        UMT = SBUtils.dateTimeToUnixTime(ModTime);
        // Sixteen bytes: the time fills offsets 0-7 and the size fills offsets 8-15, so no byte is
        // left unset.
        ETagBuf = (byte[]) system.fpc_setlength_dynarr_generic(ETagBuf, new byte[16], false, true);

        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            // getBytes64 writes through a one-element holder, and ETagBuf is read back from it
            // afterwards so that it refers to the array the call left there.
            byte[][] holderRef = holder;
            holderRef[0] = ETagBuf;
            SBUtils.getBytes64(UMT, holderRef, 0);
            ETagBuf = holderRef[0];
        }

        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            byte[][] holderRef = holder;
            holderRef[0] = ETagBuf;
            SBUtils.getBytes64(Size, holderRef, 8);
            ETagBuf = holderRef[0];
        }

        result = ETagBuf;
        return result;
    }
}
