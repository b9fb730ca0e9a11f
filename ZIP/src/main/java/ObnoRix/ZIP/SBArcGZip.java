/*
 * Holds gzip constants and three byte-array helpers. bytesToDec reads an array as a little-endian
 * unsigned number, and decToBytes writes a number back in the same order, so each undoes the other
 * for values that fit in Size bytes. truncArray strips trailing zero bytes. The event and action
 * codes match the bzip2 and tar sets.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public final class SBArcGZip
{
    public static final int GZIP_BUFFER_SIZE = 65536;
    
    public static final short GZIP_EVENT_EXTRACTION_FAILED = 4097;
    public static final short GZIP_EVENT_FILE_ALREADY_EXISTS = 4098;
    public static final short GZIP_EVENT_CANNOT_CREATE_FILE = 4099;
    public static final short GZIP_EVENT_DIR_ALREADY_EXISTS = 4100;
    public static final short GZIP_EVENT_FILE_ALREADY_ADDED = 4101;
    public static final short GZIP_EVENT_CRC_MISMATCH = 4102;
    
    public static final short GZIP_ACTION_IGNORE = 4097;
    public static final short GZIP_ACTION_ABORT = 4098;
    public static final short GZIP_ACTION_RETRY = 4099;
    public static final short GZIP_ACTION_SKIP = 4100;
    
    public static final String SErrorCorrupted = "Corrupted data";
    public static final String SInvalidPath = "Invalid path";
    public static final String SInvalidTypeCast = "Invalid type cast";
    public static final String SInvalidHeader = "Invalid gzip header";
    public static final String SFileAlreadyExists = "File already exists";
    public static final String SCannotCreateFile = "Cannot create file";
    public static final String SCRCMismatch = "CRC mismatch";
    public static final String SNotExtractNewArchive = "Can't extract from new archive";
    public static final String SInvalidActionRequested = "Invalid action requested";
    public static final String SInvalidOutputFile = "Not correctly set output file";
    public static final String SNoOutputStream = "No output stream";
    public static final String SInvalidCompressionLevel = "Invalid compression level";
    public static final String SInvalidWorkFactor = "Invalid work factor";
    public static final String SArchiveAlreadyHaveFile = "Archive already contain a file";
    public static final String SNoInputForCompression = "No input for compression";
    public static final String SArchiveNotOpened = "Archive is not opened";
    public static final String SArchiveNotAssign = "For the new archive must be specified file or stream";
    
    // Returns a copy of the input with all trailing zero bytes removed
    static final byte[] truncArray(byte[] input)
    {
        byte[] result = new byte[0];
        int lastIndex = 0;
        // Starts at the last index, or at -1 for a null or empty input. An all-zero input also
        // ends at -1 and yields an empty array.
        lastIndex = (input != null ? input.length : 0) - 1;
        while (true)
        {
            int i = lastIndex;
            // Example: [5, 0, 0] steps lastIndex from 2 down to 0, where byte 5 is nonzero, and
            // returns [5].
            if (i < 0 || (input[i] & 0xff) != 0)
            {
                result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[lastIndex + 1], false, true);
                SBUtils.sbMove(input, 0, result, 0, lastIndex + 1);
                return result;
            }
            --lastIndex;
        }
    }
    
    /**
     * The first byte is the least significant: [0x10, 0x02] gives 16 + 2 * 256 = 528. A null or
     * empty input gives 0.
     */
    static final long bytesToDec(byte[] input)
    {
        long result = 0L;
        int i = 0;
        long exponent = 0L;
        result = 0L;
        exponent = 1L;
        int last = (input != null ? input.length : 0) - 1;
        i = 0;
        if (last >= i)
        {
            // Stepped back once so that the do loop's increment starts at index 0.
            i--;
            do
            {
                i ++;
                result += exponent * (input[i] & 0xff);
                // After eight shifts the exponent becomes 0, so bytes past the eighth add nothing,
                // and a high eighth byte times 2^56 can make the result negative.
                exponent <<= 8;
            }
            while (last > i);
        }
        return result;
    }
    
    /**
     * Writes Value as Size bytes, least significant first, the reverse of bytesToDec: Value 528
     * with Size 2 gives [16, 2]. Size 0 yields an empty array.
     */
    static final byte[] decToBytes(long Value, int Size)
    {
        byte[] result = new byte[0];
        int i = 0;
        long remaining = 0L;
        long exponent = 0L;
        remaining = Value;
        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
        exponent = 1L;
        int n = Size;
        // Leaves exponent at 256^(Size-1), the weight of the last byte, so Size 2 gives 256. Above
        // Size 8 it shifts to 0, and the division below throws ArithmeticException.
        i = 2;
        if (n >= i)
        {
            i--;
            do
            {
                i ++;
                exponent <<= 8;
            }
            while (n > i);
        }
        i = Size - 1;
        if (i >= 0)
        {
            // Fills from the last index down, taking the quotient by the current weight and
            // keeping the remainder. The & 0xff keeps only the low byte, so when Value does not
            // fit in Size bytes the top byte holds the quotient modulo 256.
            i ++;
            do
            {
                i--;
                result[i] = (byte)((int)(remaining / exponent) & 0xff);
                remaining %= exponent;
                exponent /= 256L;
            }
            while (i > 0);
        }
        return result;
    }
    
}
