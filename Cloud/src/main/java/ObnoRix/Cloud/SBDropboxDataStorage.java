/*
 * Collects the fixed strings for a Dropbox-backed storage and a path encoder for its URLs. The
 * error texts come first, followed by endpoint URLs built by joining protocol, host and version
 * path into two roots, one for the API host and one for the content host. urlEncodePath turns a
 * path into a percent-encoded ASCII string. Every member is static and final, so nothing holds
 * state between calls.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public final class SBDropboxDataStorage
{
    static final String SBadParameters = "Bad parameters";
    static final String SHTTPClientNotFound = "HTTP client object not found";
    static final String SUnsupportedSignatureMethod = "Unsupported signature method";
    static final String SAuthorizationNotStarted = "Authorization has not been started; call StartAuthorization or StartAuthorization2 method first";
    static final String SOperationInterruptedByUser = "Operation interrupted by user";
    static final String SInvalidJsonResponse = "Invalid JSON response";
    static final String SObjectIsNotAFolder = "Object is not a folder";
    static final String SBadObjectJson = "Bad object JSON";
    static final String SCannotConstructMetadataPathForDirectory = "Cannot construct metadata path for directory";
    static final String SUnsupportedOperation = "Unsupported operation";
    static final String SInternalError = "Internal error";
    static final String SCannotPerformListOnAFile = "Cannot perform List on a file";
    static final String SFailedToGetCopyReference = "Failed to retrieve copy reference";
    static final String SUnsupportedMetadataLocation = "Unsupported metadata location";
    static final String SCannotPreserveMetadataOnCopyByRef = "Cannot preserve metadata when copying object by reference";
    static final String SDropboxStorageNotFound = "Dropbox storage not found";
    static final String SInvalidAccountInfo = "Invalid account info data";
    static final String SAttemptToAccessMetadataFilesInEmbMDMode = "An attempt to access external metadata objects was performed while in embedded metadata mode";
    static final String SAuthorizationFailed = "Authorization failed";
    static final String SEmptyAuthorizationCode = "Authorization code could not be empty";
    static final String SChunkedNotSupportedForProtected = "Cannot write protected objects in chunked mode.";
    /**
     * A format pattern: the %d slot takes the numeric HTTP status and the %s slot takes the
     * message text.
     */
    static final String SHTTPRequestFailed = "HTTP request failed with code %d, message is %s";

    static final String DropboxProtocol = "https://";
    static final String DropboxHost = "www.dropbox.com";
    static final String DropboxApiHost = "api.dropbox.com";
    static final String DropboxContentHost = "api-content.dropbox.com";
    static final String DropboxPath = "/1";
    static final String DropboxAuto = "auto";
    static final String DropboxApiRoot = DropboxProtocol + DropboxApiHost + DropboxPath;
    static final String DropboxContentRoot = DropboxProtocol + DropboxContentHost + DropboxPath;

    static final String AccountInfoUrl = DropboxApiRoot + "/account/info";
    static final String MetadataUrl = DropboxApiRoot + "/metadata/";

    static final String FileOpsPath = "/fileops";
    static final String FileOpsCopyUrl = DropboxApiRoot + FileOpsPath + "/copy";
    static final String FileOpsCreateFolderUrl = DropboxApiRoot + FileOpsPath + "/create_folder";
    static final String FileOpsDeleteUrl = DropboxApiRoot + FileOpsPath + "/delete";
    static final String FileOpsMoveUrl = DropboxApiRoot + FileOpsPath + "/move";
    static final String FileCopyRefUrl = DropboxApiRoot + "/copy_ref/";
    static final String FileMediaUrl = DropboxApiRoot + "/media/";
    static final String FileRestoreUrl = DropboxApiRoot + "/restore/";
    static final String FileRevisionsUrl = DropboxApiRoot + "/revisions/";
    static final String FileSearchUrl = DropboxApiRoot + "/search/";
    static final String FileSharesUrl = DropboxApiRoot + "/shares/";

    static final String FileChunkedUploadUrl = DropboxContentRoot + "/chunked_upload";
    static final String FileCommitChunkedUploadUrl = DropboxContentRoot + "/commit_chunked_upload/";
    static final String FileGetUrl = DropboxContentRoot + "/files/";
    static final String FilePreviewsUrl = DropboxContentRoot + "/previews/";
    static final String FilePutUrl = DropboxContentRoot + "/files_put/";
    static final String FileThumbnailsUrl = DropboxContentRoot + "/thumbnails/";

    // Percent-encodes every UTF-8 byte outside A-Z, a-z, 0-9 and "-./_~"
    static final String urlEncodePath(String Data)
    {
        String result = "";
        byte[] UTF8Src = new byte[0];
        int I = 0;
        short B1 = 0;

        result = "";
        try {
            UTF8Src = SBStrUtils.strToUTF8(Data);
            // last is the final byte index, and it is -1 for an empty or null buffer, which skips
            // the loop and returns an empty string.
            int last = (UTF8Src != null ? UTF8Src.length : 0) - 1;
            I = 0;
            if (last >= I) {
                I--;
                do {
                    I++;
                    // Masks to 0-255 so the bytes of multi-byte UTF-8 characters are not treated
                    // as negative.
                    B1 = (short) (UTF8Src[I] & 0xFF);
                    short ch = B1;
                    // The kept set is ASCII letters, digits, '-', '.', '/', '_' and '~', and '/'
                    // stays literal so path separators survive. Anything else becomes '%' plus two
                    // upper-case hex digits, e.g. a space (32) gives %20 and 'é', UTF-8 bytes 195
                    // 169, gives %C3%A9.
                    if ((ch < 65 || ch > 90) && (ch < 97 || ch > 122) && (ch < 48 || ch > 57) && (ch != 45) && (ch != 46) && (ch != 47) && (ch != 95) && (ch != 126))
                        result = result + "%" + SBStrUtils.upperCase(SBUtils.intToHex(B1, 2));
                    else
                        result = result + system.fpc_char_to_unicodestr((byte) (B1));
                } while (last > I);
            }
            int end = 0;
        } finally {
            // Runs even when conversion or encoding throws; the buffer goes to releaseArray inside
            // a one-element holder and is read back because the callee works through that
            // reference.
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = UTF8Src;
            SBUtils.releaseArray(holder);
            UTF8Src = holder[0];
        }
        return result;
    }
}
