/*
 * Collects the message texts, OAuth scopes, endpoint URLs, BITS upload headers and JSON member
 * names for the OneDrive storage classes, plus three small static helpers. The URL constants are
 * joined by string concatenation when the class loads, so changing OneDriveHost or
 * OneDriveRootPath changes every URL built from them. Constants containing %s or %d are format
 * templates whose arguments must be filled in before use; the rest are used as they are. The
 * helpers keep no state.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * Constants and helpers shared by the OneDrive storage classes in this package. All members are
 * package-private, so only code in ObnoRix.Cloud can use them.
 */
public final class SBOneDriveDataStorage {
	/**
	 * Plain message texts with no format specifiers; the templates that take arguments start at
	 * SHttpRequestFailed.
	 */
	final static String SHTTPClientNotFound = "The property TElOneDriveDataStorage.HTTPClient does not point to a transport component";
	final static String SAuthorizationNotStarted = "Authorization not started; call StartAuthorization() method first";
	final static String SEmptyAuthorizationCode = "Authorization code could not be empty";
	final static String SAuthorizationFailed = "Authorization failed";
	final static String SInvalidObjectId = "No object ID specified";
	final static String SEmptyServerResponse = "Empty server response";
	final static String SInvalidServerResponse = "Invalid server response";
	final static String SServerErrorNoCode = "<no code>";
	final static String SServerErrorNoDesc = "<no description>";
	final static String SCommentsNotEnabled = "Comments are not allowed for non-shared objects";
	final static String STagsNotEnabled = "Comments are not allowed for this object";
	final static String SInvalidOperationParameter = "Invalid operation parameter specified";
	final static String SOperationInterruptedByUser = "Operation interrupted by user";
	final static String SOneDriveDataStorageNotFound = "OneDrive data storage not found";
	final static String SUnsupportedOperation = "OneDrive data storage does not support this operation";
	final static String SInvalidOperation = "Invalid operation; this operation must not be executed";
	final static String SFailedOpenSession = "Failed to open BITS session";
	final static String SFailedCloseSession = "Failed to close BITS session";
	final static String SFailedChunkUpload = "Failed to upload chunk";
	final static String SChunkedNotSupportedForProtected = "Cannot write protected objects in chunked mode.";
	/**
	 * Used in place of a class name when getObjectClassName receives null, so messages show NULL
	 * rather than an empty gap.
	 */
	final static String SEmpty = "NULL";
	/**
	 * This template takes an integer status, then a string message; the other templates take only
	 * %s strings, two each except the two token-expiry messages, which take one.
	 */
	final static String SHttpRequestFailed = "HTTP request to OneDriver server failed. Status: %d. Message: %s.";
	final static String SServerErrorTemplate = "OneDrive server reports the following error.\r\nCode: %s\r\nDescription: %s";
	final static String SInvalidObjectType = "Invalid data object created for type \"%s\"; expected \"%s\"";
	final static String SAccessTokenExpiredNoRefresh = "Access token has expired at %s but no required refresh token available to renew it";
	final static String SAccessTokenExpiredRefreshFailed = "Access token has expired at %s but token refreshing process failed";
	final static String SCannotAssign = "Cannot assign a \"%s\" to a \"%s\"";

	// OAuth scopes
	final static String OneDriveFullAccess = "wl.offline_access wl.skydrive_update wl.contacts_skydrive wl.contacts_photos";
	/**
	 * Differs from the full-access list only in its second scope, wl.skydrive instead of
	 * wl.skydrive_update; both lists keep wl.offline_access.
	 */
	final static String OneDriveReadOnly = "wl.offline_access wl.skydrive wl.contacts_skydrive wl.contacts_photos";

	// Chunk upload request
	final static String OneDriveChunkUploadFolderUrl =
			"https://cid-%s.users.storage.live.com/items/%s/%s";
	/**
	 * Both chunk-upload templates take three %s arguments; the root variant puts 0x before its
	 * second argument and the third under LiveFolders, the folder variant puts both under items.
	 */
	final static String OneDriveChunkUploadRootUrl =
			"https://cid-%s.users.storage.live.com/users/0x%s/LiveFolders/%s";

	// OAuth endpoints and redirect URLs
	final static String OneDriveAuthURL = "https://login.live.com/oauth20_authorize.srf";
	final static String OneDriveTokenURL = "https://login.live.com/oauth20_token.srf";
	/**
	 * Two alternative redirect URIs: the older desktop page on the login host, and the out-of-band
	 * URN form, which is not an HTTP URL.
	 */
	final static String OneDriveOldRedirectURL = "https://login.live.com/oauth20_desktop.srf";
	final static String OneDriveNewRedirectURL = "urn:ietf:wg:oauth:2.0:oob";

	// BITS headers
	final static String OneDriveBitsHeader = "X-Http-Method-Override: BITS_POST";
	/**
	 * Complete header lines in Name: value form; the packet types name the BITS session steps:
	 * create, fragment, close and cancel.
	 */
	final static String OneDriveCreateSessionHeader = "BITS-Packet-Type: Create-Session";
	final static String OneDriveSupportedProtocolHeader =
			"BITS-Supported-Protocols: {7df0354d-249b-430f-820d-3d2a9bef4931}";
	/**
	 * Unlike the surrounding header constants, these two hold only a header name, with no colon or
	 * value.
	 */
	final static String OneDriveBitsSessionID = "BITS-Session-Id";
	final static String OneDriveBitsFileID = "X-Resource-Id";
	final static String OneDriveBitsFragmentHeader = "BITS-Packet-Type: Fragment";
	final static String OneDriveBitsCloseHeader = "BITS-Packet-Type: Close-Session";
	final static String OneDriveBitsCancelHeader = "BITS-Packet-Type: Cancel-Session";

	// Basic request entities
	final static String OneDriveHost = "apis.live.net";
	final static String OneDriveRootURL = "https://" + OneDriveHost + "/v5.0";
	final static String OneDriveRootPath = "/me/skydrive";
	final static String OneDriveURL = OneDriveRootURL + OneDriveRootPath;
	final static String OneDriveFilesPath = "/files";
	final static String OneDriveSharedURL = OneDriveRootURL + OneDriveRootPath + "/shared";
	final static String OneDriveRecentURL = OneDriveRootURL + OneDriveRootPath + "/recent_docs";
	final static String OneDriveCommentsPath = "/comments";
	final static String OneDriveTagsPath = "/tags";
	final static String OneDriveQuotaPath = "/quota";
	final static String OneDriveContentPath = "/content";
	final static String OneDriveFilterContainers = "folders,albums";
	final static String OneDriveMePath = "/me";
	final static String OneDriveSearchURL = OneDriveURL + "/search";

	// JSON-specific constants
	final static String CJsonMimeType = "application/json";
	/**
	 * Literal JSON member names in lower-case snake case; the Java name need not match the text
	 * exactly, for example CCameraMaker holds camera_make.
	 */
	final static String CAccess = "access";
	final static String CAlbum = "album";
	final static String CAlbumArtist = "album_artist";
	final static String CAltitude = "altitude";
	final static String CArtist = "artist";
	final static String CAudio = "audio";
	final static String CAvailable = "available";
	final static String CBitrate = "bitrate";
	final static String CCameraMaker = "camera_make";
	final static String CCameraModel = "camera_model";
	final static String CClientUpdatedTime = "client_updated_time";
	final static String CCode = "code";
	final static String CCommentsCount = "comments_count";
	final static String CCommentsEnabled = "comments_enabled";
	final static String CCount = "count";
	final static String CCreatedTime = "created_time";
	final static String CData = "data";
	final static String CDescription = "description";
	final static String CDestination = "destination";
	final static String CDuration = "duration";
	final static String CError = "error";
	final static String CExposureDenominator = "exposure_denominator";
	final static String CExposureNumerator = "exposure_numerator";
	final static String CFile = "file";
	final static String CFirstName = "first_name";
	final static String CFocalLength = "focal_length";
	final static String CFocalRatio = "focal_ratio";
	final static String CFolder = "folder";
	final static String CFrom = "from";
	final static String CFull = "full";
	final static String CGender = "gender";
	final static String CGenre = "genre";
	final static String CHeight = "height";
	final static String CId = "id";
	final static String CImages = "images";
	final static String CIsEmbeddable = "is_embeddable";
	final static String CLastName = "last_name";
	final static String CLatitude = "latitude";
	final static String CLink = "link";
	final static String CLocale = "locale";
	final static String CLocation = "location";
	final static String CLongitude = "longitude";
	final static String CMessage = "message";
	final static String CName = "name";
	final static String CNext = "next";
	final static String CNormal = "normal";
	final static String CNotebook = "notebook";
	final static String CPaging = "paging";
	final static String CParentId = "parent_id";
	final static String CPhoto = "photo";
	final static String CPicture = "picture";
	final static String CQuota = "quota";
	final static String COverwrite = "overwrite";
	final static String CSharedWith = "shared_with";
	final static String CSize = "size";
	final static String CSource = "source";
	final static String CSuppressRedirects = "suppress_redirects";
	final static String CTagsCount = "tags_count";
	final static String CTagsEnabled = "tags_enabled";
	final static String CThumbnail = "thumbnail";
	final static String CTitle = "title";
	final static String CType = "type";
	final static String CUpdatedTime = "updated_time";
	final static String CUploadLocation = "upload_location";
	final static String CUser = "user";
	final static String CVideo = "video";
	final static String CWhenTaken = "when_taken";
	final static String CWidth = "width";

	/**
	 * Byte values of the ASCII letters x (120) and y (121).
	 */
	final static byte CX = 'x';
	final static byte CY = 'y';

	/**
	 * Returns true only when S is non-empty and parses as ISO 8601, with the date returned in
	 * DT[0]; DT must be a non-null array of at least one element, or the first assignment throws.
	 * On every false return DT[0] holds SBUtils.emptyDateTime(), not null.
	 */
	static final boolean tryOneDriveStrToDateTime(String S, Date[] DT) {
		// Cleared first so that if parsing throws and the handler rethrows, the caller's slot is
		// left null rather than holding a stale value.
		DT[0] = null;
		boolean result = false;

		// Empty input skips parsing; for S = "" the result is false with the empty date-time.
		if (!SBStrUtils.stringIsEmpty(S)) {
			try {
				DT[0] = SBUtils.iso8601TimeToDateTime(S);
				result = true;
			} catch (Exception ee) {
				// The handler decides what happens to the exception: true passes it on unchanged,
				// false swallows it so the method reports failure instead.
				if (SBUtils.defaultExceptionHandler(ee)) {
					throw ee;
				}
				DT[0] = SBUtils.emptyDateTime();
				result = false;
			}
		} else {
			DT[0] = SBUtils.emptyDateTime();
			result = false;
		}

		return result;
	}

	/**
	 * Returns the runtime class's fully qualified Java name, such as package.ClassName, or the
	 * SEmpty text NULL when Obj is null; a nested class gives its binary name with a $ separator.
	 */
	static final String getObjectClassName(TObject Obj) {
		String result = "";

		if (Obj != null) {
			result = Obj.getClass().getName();
		} else {
			result = SEmpty;
		}

		return result;
	}

	/**
	 * A null Params counts as a real-folder location; otherwise the ordinal test below decides.
	 */
	static final boolean isRealFolder(TElOneDriveListParams Params) {
		boolean result = false;

		// Only the list locations with ordinals 0, 1 and 4 denote real folders
		if (Params == null ||
				Params.getWhere().fpcOrdinal() == 0 ||
				Params.getWhere().fpcOrdinal() == 1 ||
				Params.getWhere().fpcOrdinal() == 4) {
			// The null test comes first, so getWhere() is called only on a non-null Params; any
			// other ordinal, such as 2 or 3, leaves the result false.
			result = true;
		}

		return result;
	}
}
