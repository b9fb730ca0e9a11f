/*
 * Collects what a Google Drive v2 data storage needs as fixed data: error texts (the later ones
 * are format templates with %s or %d), REST host, URLs and path segments, JSON property and
 * query-parameter names, "drive#…" kind tags, and field-selection strings for partial responses.
 * Its static helpers convert between wire strings and enum values for property visibility, user
 * roles and permission scopes, parse ISO 8601 dates without failing on bad input, and move strings
 * between Java arrays and JSON arrays. The class keeps no mutable state, and every member is
 * package-private static, so any class of the package can call the helpers in any order.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonValue;

import java.util.Date;

import org.freepascal.rtl.system;

/**
 * Every member is static, so the class is used only through its name; creating an instance would
 * give access to nothing extra.
 */
public final class SBGoogleDriveDataStorage
{
	/**
	 * Message texts for exceptions; the texts from SServerErrorTemplate onward carry placeholders,
	 * %s for strings and %d for an HTTP status code, and must be passed through a formatter with
	 * matching arguments.
	 */
	static final String SHttpClientNotFound = "The property TElGoogleDriveDataStorage.HTTPClient does not point to a transport component";
	static final String SAuthorizationNotStarted = "Authorization not started; call StartAuthorization() method first";
	static final String SEmptyAuthorizationCode = "Authorization code could not be empty";
	static final String SAuthorizationFailed = "Authorization failed";
	static final String SEmptyServerResponse = "Empty server response received";
	static final String SInvalidServerResponse = "Invalid server response received";
	static final String SServerErrorNoCode = "<no code>";
	static final String SServerErrorNoDesc = "<no description>";
	static final String SNoDataStorage = "Google Drive data storage not found";
	static final String SInvalidOperationParameter = "Invalid operation parameter(s)";
	static final String SInvalidOperation = "This operation must not be executed";
	static final String SNotSecurableObject = "Cannot secure folder and documents";
	static final String SCannotReadFolder = "Cannot read from a folder object";
	static final String SCannotWriteFolder = "Cannot write to a folder object";
	static final String SCannotReadDocument = "Cannot read from a Google document object; use export instead";
	static final String SOperationInterruptedByUser = "Operation interrupted by user";
	static final String SUnsupportedOperation = "Unsupported operation";
	static final String SResumeUploadNoRangeField = "no Range header field in server response";
	static final String SUploadNotStarted = "Failed to start a resumable upload session: no session id returned";
	static final String SInvalidChunkSize = "Upload chunk size must be at least and a multiple of 262144 bytes (256KB)";
	static final String SInvalidChunkedThreshold = "Chunked upload threshold must be at least 262144 bytes (256KB) and cannot be less then the chunk size";
	/**
	 * Ends with a line break after "Reason:" so a reason text can be appended directly to produce
	 * a multi-line message.
	 */
	static final String SResumeUploadFailed = "Cannot resume file upload\r\nReason:\r\n";
	static final String SChunkedNotSupportedForProtected = "Cannot write protected objects in chunked mode.";
	static final String SServerErrorTemplate = "Google Drive server reports the following error.\r\nCode: %s\r\nDescription: %s";
	static final String SMultipleServerErrorsTemlate = "Google Drive server reports multiple errors. The summary is below.\r\nCode: %s\r\nDescription: %s";
	static final String SInvalidObjectKind = "Unexpected object kind: \"%s\"; expected: \"%s\"";
	static final String SHttpRequestFailed = "HTTP request to Google Drive server failed\r\nStatus: %d; message: %s";
	static final String SPropertyNotFound = "Property with key \"%s\" and visibility \"%s\" could not be found";
	static final String SResumeUploadInvalidRangeFormat = "invalid Range field format \"%s\"";
	static final String SResumeUploadInvalidRangeValue = "invalid integer in Range field \"%s\"";
	static final String SUploadNotCompleted = "Failed to complete the resumable upload\r\nStatus: %d; message: %s";

	static final String GoogleDriveHost            = "www.googleapis.com";
	static final String GoogleDrivePath            = "/drive/v2";
	static final String GoogleDriveRootUrl         = "https://www.googleapis.com/drive/v2";
	static final String GoogleDriveUploadUrl       = "https://www.googleapis.com/upload/drive/v2";
	static final String GoogleDriveAboutPath       = "/about";
	static final String GoogleDriveChildrenPath    = "/children";
	static final String GoogleDriveCommentsPath    = "/comments";
	static final String GoogleDriveCopyPath        = "/copy";
	static final String GoogleDriveFilesPath       = "/files";
	static final String GoogleDriveFilesUrl        = GoogleDriveRootUrl + GoogleDriveFilesPath;
	static final String GoogleDrivePermissionsPath = "/permissions";
	static final String GoogleDrivePropertiesPath  = "/properties";
	static final String GoogleDriveRepliesPath     = "/replies";
	static final String GoogleDriveTouchPath       = "/touch";
	static final String GoogleDriveTrashPath       = "/trash";
	static final String GoogleDriveUntrashPath     = "/untrash";
	/**
	 * Header name and verb for the HTTP method-override convention, which lets a PATCH be
	 * expressed through a request sent with a different transport verb.
	 */
	static final String GoogleDriveMethodOverride  = "X-HTTP-Method-Override";
	static final String GoogleDrivePatchVerb       = "PATCH";
	/**
	 * The Drive API accepts "root" as the id of the user's top folder, so it can be used wherever
	 * a folder id is expected.
	 */
	static final String GoogleDriveRootId          = "root";
	/**
	 * Out-of-band OAuth 2.0 redirect URIs for installed applications; the two differ only in the
	 * ":auto" suffix.
	 */
	static final String GoogleDriveOAuthRedirectUri       = "urn:ietf:wg:oauth:2.0:oob";
	static final String GoogleDriveOAuthRedirectUriAuto   = "urn:ietf:wg:oauth:2.0:oob:auto";

	/**
	 * Wire names exactly as Drive v2 spells them, so casing matters; a few are not JSON keys:
	 * CContentType and CLocation are HTTP header names, CBoundary and CMultipart belong to MIME
	 * multipart bodies.
	 */
	static final String CAdditionalRoles    = "additionalRoles";
	static final String CAlternateLink      = "alternateLink";
	static final String CAnyone             = "anyone";
	static final String CAppDataContent     = "appDataContents";
	static final String CApplicationOctetStream = "application/octet-stream";
	static final String CAuthKey            = "authKey";
	static final String CAuthor             = "author";
	static final String CBoundary           = "boundary";
	static final String CCode               = "code";
	static final String CCommenter          = "commenter";
	static final String CCommentId          = "commentId";
	static final String CContent            = "content";
	static final String CCreatedDate        = "createdDate";
	static final String CContentType        = "Content-Type";
	static final String CDeleted            = "deleted";
	static final String CDescription        = "description";
	static final String CDisplayName        = "displayName";
	static final String CDomain             = "domain";
	static final String CDomainSharingPolicy= "domainSharingPolicy";
	static final String CDownloadUrl        = "downloadUrl";
	static final String CEditable           = "editable";
	static final String CEMailMessage       = "emailMessage";
	static final String CEmbedLink          = "embedLink";
	static final String CError              = "error";
	static final String CErrors             = "errors";
	static final String CETag               = "etag";
	static final String CExplicitlyTrashed  = "explicitlyTrashed";
	static final String CFalse              = "false";
	static final String CFields             = "fields";
	static final String CFileExtension      = "fileExtension";
	static final String CFileSize           = "fileSize";
	static final String CGroup              = "group";
	static final String CHtmlContent        = "htmlContent";
	static final String CIconLink           = "iconLink";
	static final String CId                 = "id";
	static final String CIncludeDeleted     = "includeDeleted";
	static final String CIsAuthenticatedUser= "isAuthenticatedUser";
	static final String CItems              = "items";
	static final String CHidden             = "hidden";
	static final String CKey                = "key";
	static final String CKind               = "kind";
	/**
	 * Values of the "kind" field that identify each response object; a mismatch between a received
	 * and an expected kind fits SInvalidObjectKind's two %s slots.
	 */
	static final String CKindAbout          = "drive#about";
	static final String CKindComment        = "drive#comment";
	static final String CKindCommentList    = "drive#commentList";
	static final String CKindCommentReply   = "drive#commentReply";
	static final String CKindCommentReplyList="drive#commentReplyList";
	static final String CKindFile           = "drive#file";
	static final String CKindFileList       = "drive#fileList";
	static final String CKindParentReference= "drive#parentReference";
	static final String CKindPermission     = "drive#permission";
	static final String CKindPermissionList = "drive#permissionList";
	static final String CKindProperty       = "drive#property";
	static final String CKindPropertyList   = "drive#propertyList";
	static final String CKindUser           = "drive#user";
	static final String CLabels             = "labels";
	static final String CLanguageCode       = "languageCode";
	static final String CLargestChangeID    = "largestChangeId";
	static final String CLastModifyingUser  = "lastModifyingUser";
	static final String CLastModifyingUserName = "lastModifyingUserName";
	static final String CLastViewedByMeDate = "lastViewedByMeDate";
	static final String CLocation           = "Location";
	static final String CMaxResults         = "maxResults";
	static final String CMD5Checksum        = "md5Checksum";
	static final String CMedia              = "media";
	static final String CMessage            = "message";
	static final String CMimeType           = "mimeType";
	/**
	 * Every Google-native type begins with this prefix, and CMimeTypeFolder does as well, so a
	 * prefix test by itself matches folders together with Google documents.
	 */
	static final String CMimeTypeDocumentPrefix = "application/vnd.google-apps.";
	static final String CMimeTypeFolder     = "application/vnd.google-apps.folder";
	static final String CModifiedByMeDate   = "modifiedByMeDate";
	static final String CModifiedDate       = "modifiedDate";
	static final String CMultipart          = "multipart";
	static final String CMultipartRelated   = "multipart/related";
	static final String CName               = "name";
	static final String CNextPageToken      = "nextPageToken";
	static final String CNewRevision        = "newRevision";
	static final String CNotFound           = "notFound";
	static final String COpen               = "open";
	static final String COriginalFileName   = "originalFilename";
	static final String COwner              = "owner";
	static final String COwnerNames         = "ownerNames";
	static final String COwners             = "owners";
	static final String CPageToken          = "pageToken";
	static final String CParents            = "parents";
	static final String CPermissionId       = "permissionId";
	static final String CPhotoLink          = "photoLink";
	static final String CPicture            = "picture";
	static final String CPinned             = "pinned";
	static final String CPrivate            = "private";
	static final String CPropertyNotFoundPrefix = "Property not found";
	static final String CPublic             = "public";
	/**
	 * Unlike its neighbours this is a byte holding the character code of 'q'; concatenated to a
	 * String it yields the digits "113", so it has to be cast to char to produce the parameter
	 * name.
	 */
	static final byte   CQuery              = (byte)'q';
	static final String CQuotaBytesTotal    = "quotaBytesTotal";
	static final String CQuotaBytesUsed     = "quotaBytesUsed";
	static final String CQuotaBytesUsedAggregate = "quotaBytesUsedAggregate";
	static final String CQuotaBytesUsedInTrash = "quotaBytesUsedInTrash";
	static final String CReader             = "reader";
	static final String CReason             = "reason";
	static final String CRemainingChangeIDs = "remainingChangeIds";
	static final String CReopen             = "reopen";
	static final String CReplyId            = "replyId";
	static final String CResolve            = "resolve";
	static final String CResolved           = "resolved";
	static final String CRestricted         = "restricted";
	static final String CResumable          = "resumable";
	static final String CRole               = "role";
	static final String CRootFolderID       = "rootFolderId";
	static final String CSelfLink           = "selfLink";
	static final String CSendNotificationEMails = "sendNotificationEmails";
	static final String CSetModifiedDate    = "setModifiedDate";
	static final String CShared             = "shared";
	static final String CSharedWithMeDate   = "sharedWithMeDate";
	static final String CStarred            = "starred";
	static final String CStatus             = "status";
	static final String CThumbnailLink      = "thumbnailLink";
	static final String CTitle              = "title";
	static final String CTransferOwnership  = "transferOwnership";
	static final String CTrashed            = "trashed";
	static final String CTrue               = "true";
	static final String CType               = "type";
	static final String CUpdatedMin         = "updatedMin";
	static final String CUpdateViewedDate   = "updateViewedDate";
	static final String CUploadType         = "uploadType";
	static final String CUrl                = "url";
	static final String CUser               = "user";
	static final String CUserPermission     = "userPermission";
	static final String CValue              = "value";
	static final String CVerb               = "verb";
	static final String CViewed             = "viewed";
	static final String CVisibility         = "visibility";
	static final String CWebContentLink     = "webContentLink";
	static final String CWebViewLink        = "webViewLink";
	static final String CWithLink           = "withLink";
	static final String CWriter             = "writer";
	static final String CWritersCanShare    = "writersCanShare";



	/**
	 * Values for the "fields" parameter that limit which properties a response carries;
	 * "items(...)" selects subfields of each list entry. PermissionListFields is built from
	 * PermissionFields and stays in step with it, but CommentListFields and PropertyListFields
	 * repeat their item lists literally, so edits to CommentFields or PropertyFields must be
	 * copied there by hand. ReplyListFields asks for whole items.
	 */
	static final String CommentFields       = "author,commentId,content,createdDate,deleted,htmlContent,kind,modifiedDate,status";
	static final String CommentListFields   = "kind,nextPageToken,items(author,commentId,content,createdDate,deleted,htmlContent,kind,modifiedDate,status)";
	static final String ReplyListFields     = "kind,nextPageToken,items";
	static final String PermissionFields    = "additionalRoles,authKey,domain,emailAddress,etag,id,kind,name,photoLink,role,type,value,withLink";
	static final String PermissionListFields=  "kind,etag,items(" + PermissionFields + ")";
	static final String PropertyFields      = "etag,key,kind,value,visibility";
	static final String PropertyListFields  = "kind,etag,items(etag,key,kind,value,visibility)";

	/**
	 * Returns SBUtils.emptyDateTime() for an empty value or one whose parsing throws, so callers
	 * get the empty-date value instead of an exception for optional date fields; a well-formed
	 * value such as "2013-05-01T10:00:00.000Z" is returned as parsed by
	 * SBUtils.iso8601TimeToDateTime.
	 */
	static final Date parseGoogleDriveDateTime(String value)
	{
		Date result = null;
		{
			result = null;
			if (!SBStrUtils.stringIsEmpty(value))
			{
				try
				{
					result = SBUtils.iso8601TimeToDateTime(value);
					return result;
				}
				catch (Exception E)
				{
					// SBUtils.defaultExceptionHandler decides whether the failure propagates: when
					// it returns true the original exception is rethrown unchanged, otherwise the
					// exception is dropped and the empty date is returned.
					if (SBUtils.defaultExceptionHandler(E)) throw E;
					// Omit exception.
					result = SBUtils.emptyDateTime();
				}
			}
			else
				result = SBUtils.emptyDateTime();
		}
		

		return result;
	}

	/**
	 * Maps "private" and "public" to their enum values; any other string, for example "domain" or
	 * an empty one, yields defaultValue. The gdpvPrivate initial value is overwritten on every
	 * branch and never reaches the caller.
	 */
	static final TSBGoogleDrivePropertyVisibility strToVisibilityDef(String value, TSBGoogleDrivePropertyVisibility defaultValue)
	{
		TSBGoogleDrivePropertyVisibility result = TSBGoogleDrivePropertyVisibility.gdpvPrivate;
		{
			if(SBStrUtils.stringEquals(value, CPrivate, true))
				result = TSBGoogleDrivePropertyVisibility.gdpvPrivate;
			else
			if(SBStrUtils.stringEquals(value, CPublic, true))
				result = TSBGoogleDrivePropertyVisibility.gdpvPublic;
			else
			result = defaultValue;
		}
		

		return result;
	}

	/**
	 * Recognises only "reader", "writer" and "owner"; "commenter", though defined among the
	 * constants above, is not mapped here and returns defaultValue like any unknown text.
	 */
	static final TSBGoogleDriveUserRole strToUserRoleDef(String value, TSBGoogleDriveUserRole defaultValue)
	{
		TSBGoogleDriveUserRole result = TSBGoogleDriveUserRole.gdurReader;
		{
			if(SBStrUtils.stringEquals(value, CReader, true))
				result = TSBGoogleDriveUserRole.gdurReader;
			else
			if(SBStrUtils.stringEquals(value, CWriter, true))
				result = TSBGoogleDriveUserRole.gdurWriter;
			else
			if(SBStrUtils.stringEquals(value, COwner, true))
				result = TSBGoogleDriveUserRole.gdurOwner;
			else
			result = defaultValue;
		}
		

		return result;
	}

	/**
	 * Chooses the string by the enum's ordinal position: 0 gives "reader", 1 "writer", 2 "owner".
	 * Reordering the enum constants would silently change the output, an ordinal outside 0 to 2
	 * leaves the empty string, and a null role throws NullPointerException at the fpcOrdinal call.
	 */
	static final String userRoleToStr(TSBGoogleDriveUserRole role)
	{
		String result = "";
		{
			switch (role.fpcOrdinal())
			{
				case 0:
				{
					result = CReader;
				} break;
				
				case 1:
				{
					result = CWriter;
				} break;
				
				case 2:
				{
					result = COwner;
				} break;
			}
		}
		

		return result;
	}

	/**
	 * Accepts the four scope names "user", "group", "domain" and "anyone"; anything else returns
	 * defaultValue, so the gdpsUser initial value only matters to none of the branches and is
	 * always replaced.
	 */
	static final TSBGoogleDrivePermissionScope strToAccountTypeDef(String value, TSBGoogleDrivePermissionScope defaultValue)
	{
		TSBGoogleDrivePermissionScope result = TSBGoogleDrivePermissionScope.gdpsUser;
		{
			if(SBStrUtils.stringEquals(value, CUser, true))
				result = TSBGoogleDrivePermissionScope.gdpsUser;
			else
			if(SBStrUtils.stringEquals(value, CGroup, true))
				result = TSBGoogleDrivePermissionScope.gdpsGroup;
			else
			if(SBStrUtils.stringEquals(value, CDomain, true))
				result = TSBGoogleDrivePermissionScope.gdpsDomain;
			else
			if(SBStrUtils.stringEquals(value, CAnyone, true))
				result = TSBGoogleDrivePermissionScope.gdpsAnyone;
			else
			result = defaultValue;
		}
		

		return result;
	}

	/**
	 * Reverse lookup by ordinal: 0 "user", 1 "group", 2 "domain", 3 "anyone"; any other ordinal
	 * returns the empty string, and the result depends on the enum keeping this declaration order.
	 */
	static final String accountTypeToStr(TSBGoogleDrivePermissionScope accountType)
	{
		String result = "";
		{
			switch (accountType.fpcOrdinal())
			{
				case 0:
				{
					result = CUser;
				} break;
				
				case 1:
				{
					result = CGroup;
				} break;
				
				case 2:
				{
					result = CDomain;
				} break;
				
				case 3:
				{
					result = CAnyone;
				} break;
			}
		}
		

		return result;
	}

	/**
	 * Appends one JSON value per input string, keeping their order, so {"a","b"} becomes a
	 * two-element array ["a","b"]. A null input array gives stop = -1, the loop body never runs,
	 * and an empty TElJsonArray is returned instead of null.
	 */
	static final TElJsonArray stringArrayToJsonArray(String[] strings)
	{
		TElJsonArray result = new TElJsonArray();
		{
			int I = 0;
			{
				for(int index = 0, stop = (strings != null ? strings.length : 0) - 1; index <= stop; ++index)
				{
					I = index;
					result.append(new TElJsonValue(strings[I]));
				}
			}
		}
		

		return result;
	}

	/**
	 * Never returns null: a null jsonArray yields a zero-length array. Combined with
	 * stringArrayToJsonArray, a null String[] turns into an empty JSON array and comes back as a
	 * zero-length array, not as null.
	 */
	static final String[] jsonArrayToStringArray(TElJsonArray jsonArray)
	{
		String[] result = null;
			if (jsonArray != null)
			{
				result = new String[jsonArray.getLength()];
				system.fpc_initialize_array_unicodestring(result, 0);
				{
					// result was just allocated, so the null check always falls through to
					// result.length; with a length of zero stop is -1 and no element is read.
					for(int I = 0, stop = (result != null ? result.length : 0) - 1; I <= stop; ++I)
					{
						result[I] = jsonArray.getStringValue(I, SBStrUtils.EmptyString);
					}
				}
				
			}
			else
				result = new String[0];
			

		

		return result;
	}
}
