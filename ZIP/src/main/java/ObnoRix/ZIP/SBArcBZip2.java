/*
 * Holds constants for bzip2 handling: a 65536-byte buffer size, event and action codes, and
 * English message texts. The codes use the same numbers as the tar and gzip sets, while the zip
 * set numbers its events differently.
 */
package ObnoRix.ZIP;

public final class SBArcBZip2
{
    /**
     * 65536 bytes, which is 64 KiB.
     */
    public static final int BZIP2_BUFFER_SIZE = 65536;
    
    /**
     * Events 4097 to 4102 overlap the action values 4097 to 4100, so never compare the two sets
     * with each other.
     */
    public static final short BZIP_EVENT_EXTRACTION_FAILED = 4097;
    public static final short BZIP_EVENT_FILE_ALREADY_EXISTS = 4098;
    public static final short BZIP_EVENT_CANNOT_CREATE_FILE = 4099;
    public static final short BZIP_EVENT_DIR_ALREADY_EXISTS = 4100;
    public static final short BZIP_EVENT_FILE_ALREADY_ADDED = 4101;
    public static final short BZIP_EVENT_CRC_MISMATCH = 4102;
    
    public static final short BZIP_ACTION_IGNORE = 4097;
    public static final short BZIP_ACTION_ABORT = 4098;
    public static final short BZIP_ACTION_RETRY = 4099;
    public static final short BZIP_ACTION_SKIP = 4100;
    
    /**
     * These public message strings repeat several texts also found in SBArcGZip and SBArcZip.
     */
    public static final String SFileAlreadyExists = "File already exists";
    public static final String SInvalidPath = "Invalid path";
    public static final String SNotExtractNewArchive = "Can't extract from new archive";
    public static final String SCannotCreateFile = "Cannot create file";
    public static final String SInvalidActionRequested = "Invalid action requested";
    public static final String SInvalidOutputFile = "Not correctly set output file";
    public static final String SNoOutputStream = "No output stream";
    public static final String SInvalidCompressionLevel = "Invalid compression level";
    public static final String SInvalidWorkFactor = "Invalid work factor";
    public static final String SArchiveAlreadyHaveFile = "Archive already contain a file";
    public static final String SNoInputForCompression = "No input for compression";
    public static final String SArchiveNotOpened = "Archive is not opened";
    public static final String SArchiveNotAssign = "For the new archive must be specified file or stream";
    
}
