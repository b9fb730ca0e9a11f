/*
 * Converts between integers and little-endian byte arrays of a chosen width, trims trailing zero
 * bytes, and holds the gzip event codes, action codes, buffer size and error texts. decToBytes and
 * bytesToDec undo each other for values that fit in the chosen width.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

public final class SBArcGZip
{
    /**
     * Returns a copy of array without its trailing zero bytes; an empty or all-zero input gives an
     * empty array. Example: {5,0,0} stops the backward scan at index 0 and yields {5}.
     */
    static final byte[] truncArray(byte[] array)
    {
        byte[] result = new byte[0];
        int i;
        for (i = (null == array) ? 0 : array.length; i-- > 0;)
            if ((array[i] & 0xFF & 0xFF) != 0)
                break;

        // The one-element holder lets setLength hand back the resized array, which is read out
        // before copying.
        byte[][] holder = new byte[][] { result };
        SBUtils.setLength(holder, i + 1);
        result = holder[0];
        SBUtils.sbMove(array, 0, result, 0, i + 1);
        return result;
    }

    static final long bytesToDec(byte[] bytes)
    {
        long result;
        int i;
        long mul;

        result = 0;
        mul = 1;
        for (i = 0; i <= (null == bytes ? -1 : bytes.length - 1); i++)
        {
            // Byte i is weighted by 256^i, so {2,1} gives 2 + 1*256 = 258; after eight shifts mul
            // becomes zero, so bytes past the eighth add nothing.
            result += mul * (bytes[i] & 0xFF & 0xFF);
            mul <<= 8;
        }
        return result;
    }

    static final byte[] decToBytes(long Value, int Size)
    {
        byte[] result;
        int i;
        long tmp1;
        long tmp2;

        tmp1 = Value;
        result = new byte[0];
        byte[][] holder = new byte[][] { result };
        SBUtils.setLength(holder, Size);
        result = holder[0];
        // tmp2 starts at 256^(Size-1), the weight of the last byte; Size 0 or 1 leaves it at 1.
        tmp2 = 1;
        for (i = 2; i <= Size; i++)
            tmp2 <<= 8;
        for (i = Size - 1; i >= 0; i--)
        {
            // Fills from the highest index down, so the most significant byte lands last: Value
            // 258, Size 2 stores 1 at index 1, then the remainder 2 at index 0, giving {2,1}.
            result[i] = (byte)((int)(tmp1 / tmp2) & 0xFF);
            tmp1 = tmp1 % tmp2;
            tmp2 /= 256;
        }
        return result;
    }

    public static final  int GZIP_BUFFER_SIZE = 65536;

    /* GzipEvents */
    public static final  short
    GZIP_EVENT_EXTRACTION_FAILED = 0x1001,
    GZIP_EVENT_FILE_ALREADY_EXISTS = 0x1002,
    GZIP_EVENT_CANNOT_CREATE_FILE = 0x1003,
    GZIP_EVENT_DIR_ALREADY_EXISTS = 0x1004,
    GZIP_EVENT_FILE_ALREADY_ADDED = 0x1005,
    GZIP_EVENT_CRC_MISMATCH = 0x1006,
    /**
     * All Actions
     */
    GZIP_ACTION_IGNORE = 0x1001,
    GZIP_ACTION_ABORT = 0x1002,
    GZIP_ACTION_RETRY = 0x1003,
    GZIP_ACTION_SKIP = 0x1004;

    /**
     * Exceptions messages
     */
    public static final String
    SErrorCorrupted = "Corrupted data",
    SInvalidPath = "Invalid path",
    SInvalidTypeCast = "Invalid type cast",
    SInvalidHeader = "Invalid gzip header",
    SFileAlreadyExists = "File already exists",
    SCannotCreateFile = "Cannot create file",
    SCRCMismatch = "CRC mismatch",
    SNotExtractNewArchive = "Can't extract from new archive",
    SInvalidActionRequested = "Invalid action requested",
    SInvalidOutputFile = "Not correctly set output file",
    SNoOutputStream = "No output stream",
    SInvalidCompressionLevel = "Invalid compression level",
    SInvalidWorkFactor = "Invalid work factor",
    SArchiveAlreadyHaveFile = "Archive already contain a file",
    SNoInputForCompression = "No input for compression",
    SArchiveNotOpened = "Archive is not opened",
    SArchiveNotAssign = "For the new archive must be specified file or stream";
}
