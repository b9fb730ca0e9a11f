/*
 * Defines the ZIP error codes, event and action codes, and message texts. The error codes count up
 * from a base made of a facility number plus a flag. Many codes have a message string of similar
 * name, such as SB_ZIP_ERROR_INVALID_PASSWORD and SInvalidPassword. These message strings are
 * package-private, unlike the public texts of the bzip2 and gzip constant classes.
 */
package ObnoRix.ZIP;

public final class SBArcZip
{
    /**
     * 122880 is 0x1E000 and 2048 is 0x800; their sum is SB_ZIP_ERROR_BASE.
     */
    public static final int ERROR_FACILITY_ZIP = 122880;
    public static final short ERROR_ZIP_ERROR_FLAG = 2048;
    
    /**
     * 124928 = 122880 + 2048. The codes below count up from it by one, with INTERNAL_ERROR at base
     * + 1 and INVALID_ENCRYPTED_DATA at base + 32.
     */
    public static final int SB_ZIP_ERROR_BASE = 124928;
    public static final int SB_ZIP_ERROR_INTERNAL_ERROR = 124929;
    public static final int SB_ZIP_ERROR_NO_OUTPUT_STREAM = 124930;
    public static final int SB_ZIP_ERROR_INVALID_PROPERTY_VALUE = 124931;
    public static final int SB_ZIP_ERROR_ENC_METHOD_NOT_SUPPORTED = 124932;
    public static final int SB_ZIP_ERROR_COMP_ALG_NOT_SUPPORTED = 124933;
    public static final int SB_ZIP_ERROR_INVALID_STRUCTURE = 124934;
    public static final int SB_ZIP_ERROR_NO_INPUT = 124935;
    public static final int SB_ZIP_ERROR_INVALID_PATH = 124936;
    public static final int SB_ZIP_ERROR_INVALID_PASSWORD = 124937;
    public static final int SB_ZIP_ERROR_INVALID_RECIPIENT_KEY = 124938;
    public static final int SB_ZIP_ERROR_NO_ENC_INFO = 124939;
    public static final int SB_ZIP_ERROR_NO_DEC_PASSWORD = 124940;
    public static final int SB_ZIP_ERROR_NO_DEC_CERT = 124941;
    public static final int SB_ZIP_ERROR_INV_KEY_SIZE = 124942;
    public static final int SB_ZIP_ERROR_DEC_FAILED = 124943;
    public static final int SB_ZIP_ERROR_INVALID_PARAMS = 124944;
    public static final int SB_ZIP_ERROR_INVALID_ACTION = 124945;
    public static final int SB_ZIP_ERROR_FILE_EXISTS = 124946;
    public static final int SB_ZIP_ERROR_CANT_CREATE_FILE = 124947;
    public static final int SB_ZIP_ERROR_INVALID_MAC = 124948;
    public static final int SB_ZIP_ERROR_NO_SIGNER_CERT = 124949;
    public static final int SB_ZIP_ERROR_INVALID_INDEX = 124950;
    public static final int SB_ZIP_ERROR_DIRECTORY_EXISTS = 124951;
    public static final int SB_ZIP_ERROR_ARCHIVE_NOT_OPENED = 124952;
    public static final int SB_ZIP_ERROR_FILE_ALREADY_IN_ARCHIVE = 124953;
    public static final int SB_ZIP_ERROR_PARENT_NOT_DIRECTORY = 124954;
    public static final int SB_ZIP_ERROR_INVALID_METHOD_SEQUENCE = 124955;
    public static final int SB_ZIP_ERROR_NO_OLD_ENC_IN_FIPS = 124956;
    public static final int SB_ZIP_ERROR_INVALID_PARAMETER = 124957;
    public static final int SB_ZIP_ERROR_CANT_ADD_MIME_ENTRY = 124958;
    public static final int SB_ZIP_ERROR_INVALID_SIGNATURE_DATA = 124959;
    public static final int SB_ZIP_ERROR_INVALID_ENCRYPTED_DATA = 124960;
    /**
     * Not contiguous with the codes above: 124968 is base + 40, so base + 33 to base + 39 are not
     * used here. No message string in this class pairs with it.
     */
    public static final int SB_ZIP_ERROR_OPERATION_CANCELLED = 124968;
    
    /**
     * These events are numbered differently from the tar, gzip and bzip2 sets: 4098 is a CRC
     * mismatch here but a file-exists event there. Always read a code against the constant set of
     * its own archive kind.
     */
    public static final short ZIP_EVENT_EXTRACTION_FAILED = 4097;
    public static final short ZIP_EVENT_CRC_MISMATCH = 4098;
    public static final short ZIP_EVENT_INVALID_PASSWORD = 4099;
    public static final short ZIP_EVENT_FILE_ALREADY_EXISTS = 4100;
    public static final short ZIP_EVENT_CANNOT_CREATE_FILE = 4101;
    public static final short ZIP_EVENT_DIR_ALREADY_EXISTS = 4102;
    public static final short ZIP_EVENT_FILE_ALREADY_ADDED = 4103;
    
    /**
     * The action values match those of the other archive kinds and overlap the event numbers, so
     * only context tells an event from an action.
     */
    public static final short ZIP_ACTION_IGNORE = 4097;
    public static final short ZIP_ACTION_ABORT = 4098;
    public static final short ZIP_ACTION_RETRY = 4099;
    public static final short ZIP_ACTION_SKIP = 4100;
    
    /**
     * Package-private texts, visible only inside ObnoRix.ZIP.
     */
    static final String SInvalidClassOwner = "Invalid class owner";
    static final String SInternalError = "Internal error";
    static final String SNoOutputStream = "No output stream";
    static final String SEncryptionMethodNotSupported = "Encryption method is not supported";
    static final String SCompressionAlgorithmNotSupported = "Compression algorithm is not supported";
    static final String SInvalidLocalFileHeader = "Invalid local file header";
    static final String SInvalidFileDataOffset = "Invalid file data offset";
    static final String SCRCMismatch = "CRC mismatch";
    static final String SUnsupportedCompressionAlgorithm = "Unsupported compression algorithm";
    static final String SNoInputForCompression = "No input for compression";
    static final String SInvalidPath = "Invalid path";
    static final String SInvalidPassword = "Invalid password";
    static final String SInvalidRecipientKey = "Invalid recipient key";
    static final String SNoStrongEncryptionInfoAvailable = "No strong encryption info available";
    static final String SNoPasswordForDecryption = "Decryption failed : no password specified";
    static final String SNoCertificateForDecryption = "Decryption failed : no certificate";
    static final String SInvalidKeySize = "Invalid key size";
    static final String SInvalidEncryptedData = "Invalid encrypted data";
    static final String SDecryptionFailed = "Decryption failed";
    static final String SAuthenticationCodeCheckFailed = "Authentication code check failed";
    static final String SFileAlreadyExists = "File already exists";
    static final String SCannotCreateFile = "Cannot create file";
    static final String SInvalidActionRequested = "Invalid action requested";
    static final String SInvalidPropertyValue = "Invalid property value";
    static final String SInvalidCompressionLevel = "Invalid compression level";
    static final String SInvalidCertificateStorage = "Invalid certificate storage";
    static final String SInvalidCertificateAlgorithm = "Invalid certificate algorithm";
    static final String SInvalidSignatureData = "Invalid signature data";
    static final String SInvalidHashAlgorithm = "Invalid hash algorithm";
    static final String SInvalidEncryptionAlgorithm = "Invalid encryption algorithm";
    static final String SSignerCertificateNotFound = "Signer certificate not found";
    static final String SHashNotCalculated = "Hash not calculated";
    static final String SInvalidIndex = "Invalid index";
    static final String SDirectoryAlreadyExists = "Directory already exists";
    static final String SArchiveNotOpened = "Archive is not opened";
    static final String SFileAlreadyInArchive = "File is already in archive";
    static final String SParentIsNotDirectory = "Parent is not a directory";
    static final String SInvalidMethodSequence = "Invalid method sequence";
    /**
     * FIPS is the US federal cryptography standard. This text pairs with
     * SB_ZIP_ERROR_NO_OLD_ENC_IN_FIPS.
     */
    static final String SOldStyleEncryptionIsNotAvailable = "Old-style encryption is not available in FIPS mode";
    static final String SInvalidParameter = "Invalid parameter";
    /**
     * Pairs with SB_ZIP_ERROR_CANT_ADD_MIME_ENTRY. The text itself states the rule that a mimetype
     * entry must come first in the archive.
     */
    static final String SCannotAddMimeTypeEntry = "Cannot add mimetype entry : it should be the first item in archive";
    
}
