/*
 * Holds the shared string constants and conversion helpers for the Box cloud storage code. These
 * are error messages and format templates, endpoint URLs built from protocol, host and path
 * pieces, JSON property names and values, and comma-joined field lists built from those names. The
 * static helpers turn Box date strings into Date values and convert status, role, access and
 * sync-state enums to and from their wire strings. Each string-to-enum parser returns a
 * caller-supplied default for unrecognised input, and each enum-to-string writer turns its Unknown
 * constant into an empty string, so the two directions only round-trip for recognised values. The
 * class keeps no state, and every member is a package-private static.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import java.util.Date;

/**
 * Final and made only of static members, so nothing here depends on an instance.
 */
public final class SBBoxDataStorage
{
	static final String SHttpClientNotFound = "The property TElBoxDataStorage.HTTPClient does not point to a transport component";
	static final String SAuthorizationNotStarted = "Authorization not started; call StartAuthorization() method first";
	static final String SEmptyAuthorizationCode = "Authorization code must not be empty";
	static final String SEmptyRedirectURL = "Redirect URL must not be empty";
	static final String SAuthorizationFailed = "Authorization failed";
	static final String SEmptyServerResponse = "Empty server response received";
	static final String SInvalidServerResponse = "Invalid server response received";
	static final String SServerErrorNoCode = "<no code>";
	static final String SServerErrorNoDesc = "<no description>";
	static final String SNoDataStorage = "Box data storage not found";
	static final String SInvalidOperation = "This operation must not be executed";
	static final String SUnsupportedOperation = "Unsupported operation";
	static final String SInvalidOperationParameter = "Invalid operation parameter(s)";
	static final String SCannotReadFolder = "Cannot read from a folder object";
	static final String SCannotWriteFolder = "Cannot write to a folder object";
	static final String SOperationInterruptedByUser = "Operation interrupted by user";
	static final String SCannotFindOriginalItem = "Cannot find original file or comment";
	/**
	 * Two %s slots, code first and description second, separated by CRLF; formatting with "404"
	 * and "not_found" gives three lines, the last being "Description: not_found".
	 */
	static final String SServerErrorTemplate = "Box server reports the following error.\r\nCode: %s\r\nDescription: %s";
	/**
	 * The first %s is the type actually received and the second is the type expected.
	 */
	static final String SInvalidObjectType = "Unexpected object type: \"%s\"; expected: \"%s\"";
	static final String SInvalidUserRole = "Invalid user role: %s";
	static final String SInvalidUserStatus = "Invalid user status: %s";
	static final String SInvalidGroupRole = "Invalid group member role: %s";
	static final String SInvalidSyncState = "Invalid sync state: %s";
	static final String SInvalidAccess = "Invalid access: %s";
	static final String SInvalidObjectStatus = "Invalid object status: %s";
	static final String SInvalidCollaborationStatus = "Invalid collaboration status: %s";
	static final String SInvalidCollaborationRole = "Invalid collaboration role: %s";
	/**
	 * %d expects an integral HTTP status and %s the message text, in that order.
	 */
	static final String SHttpRequestFailed = "HTTP request to Box server failed. Status: %d. Message: %s.";
	/**
	 * The %s takes the wait as text, so passing "5" reads "try again in 5 seconds".
	 */
	static final String SFileContentNotReady = "File content is not ready yet. Please try again in %s seconds";

	/**
	 * URLs are built by plain concatenation, so each path piece starts with a slash and none ends
	 * with one; a piece without its leading slash would fuse with the previous segment.
	 */
	static final String BoxProtocol = "https://";
	static final String BoxHost = "api.box.com";
	static final String BoxPath = "/2.0";
	/**
	 * Base for regular API calls: protocol, API host and version path joined in that order.
	 */
	static final String BoxRootUrl = BoxProtocol + BoxHost + BoxPath;
	static final String BoxUploadHost = "upload.box.com";

	/**
	 * Uploads use their own host and a longer path than BoxPath, so upload URLs cannot be derived
	 * from BoxRootUrl.
	 */
	static final String BoxUploadPath = "/api/2.0";

	static final String BoxUploadUrl = BoxProtocol + BoxUploadHost + BoxUploadPath;
	static final String BoxCollaborationsPath = "/collaborations";
	static final String BoxCollaborationsUrl = BoxRootUrl + BoxCollaborationsPath;
	static final String BoxCommentsPath = "/comments";
	static final String BoxCommentsUrl = BoxRootUrl + BoxCommentsPath;
	/**
	 * The content, copy, email aliases, items, memberships, trash and versions paths have no
	 * prebuilt URL constant in this class.
	 */
	static final String BoxContentPath = "/content";
	static final String BoxCopyPath = "/copy";
	static final String BoxEmailAliasesPath = "/email_aliases";
	static final String BoxFilesPath = "/files";
	static final String BoxFilesUrl = BoxRootUrl + BoxFilesPath;
	/**
	 * Same files path as BoxFilesUrl but on the upload base, so the two differ in host and in the
	 * version prefix.
	 */
	static final String BoxUploadFilesUrl = BoxUploadUrl + BoxFilesPath;
	static final String BoxFoldersPath = "/folders";
	static final String BoxFoldersUrl = BoxRootUrl + BoxFoldersPath;
	static final String BoxGroupMembershipsPath = "/group_memberships";
	static final String BoxGroupMembershipsUrl = BoxRootUrl + BoxGroupMembershipsPath;
	static final String BoxGroupsPath = "/groups";
	static final String BoxGroupsUrl = BoxRootUrl + BoxGroupsPath;
	static final String BoxItemsPath = "/items";
	static final String BoxMembershipsPath = "/memberships";
	static final String BoxTrashPath = "/trash";
	static final String BoxUsersPath = "/users";
	static final String BoxUsersUrl = BoxRootUrl + BoxUsersPath;
	static final String BoxVersionsPath = "/versions";
	static final byte BoxRootId = 48;
	static final String BoxCurrentId = "current";
	/**
	 * MIME types come first, then JSON property names and enumeration words; the parsers below
	 * compare against these spellings exactly.
	 */
	static final String CApplicationJson = "application/json";
	static final String CApplicationOctetStream = "application/octet-stream";
	static final String CAccepted = "accepted";
	static final String CAccess = "access";
	static final String CAccessibleBy = "accessible_by";
	static final String CAcknowledgedAt = "acknowledged_at";
	/**
	 * The active word is shared by user status and object status, and the admin word by user roles
	 * and group roles.
	 */
	static final String CActive = "active";
	static final String CAddress = "address";
	static final String CAdmin = "admin";
	static final String CAvatarUrl = "avatar_url";
	static final String CCanComment = "can_comment";
	static final String CCanDelete = "can_delete";
	static final String CCanDownload = "can_download";
	static final String CCanInviteCollaborator = "can_invite_collaborator";
	static final String CCanRename = "can_rename";
	static final String CCanPreview = "can_preview";
	static final String CCanSetShareAccess = "can_set_share_access";
	static final String CCanShare = "can_share";
	static final String CCanSeeManagedUsers = "can_see_managed_users";
	static final String CCanUpload = "can_upload";
	static final String CCoadmin = "coadmin";
	static final String CCode = "code";
	static final String CCollaboration = "collaboration";
	static final String CCollaborators = "collaborators";
	static final String CComment = "comment";
	static final String CCommentCount = "comment_count";
	static final String CCompany = "company";
	static final String CContentCreatedAt = "content_created_at";
	static final String CContentModifiedAt = "content_modified_at";
	/**
	 * Unlike the other role words it contains a hyphen; strToCollaborationRoleDef matches it
	 * exactly, so "co_owner" falls through to the default.
	 */
	static final String CCoOwner = "co-owner";
	static final String CCreatedAt = "created_at";
	static final String CCreatedBy = "created_by";
	static final String CDescription = "description";
	static final String CDownloadCount = "download_count";
	static final String CDownloadUrl = "download_url";
	static final String CEditor = "editor";
	static final String CEmail = "email";
	static final String CEmailAlias = "email_alias";
	static final String CEnterprise = "enterprise";
	static final String CEntries = "entries";
	static final String CError = "error";
	static final String CETag = "etag";
	static final String CExpiresAt = "expires_at";
	static final String CFalse = "false";
	static final String CFields = "fields";
	static final String CFile = "file";
	static final String CFileName = "filename";
	static final String CFileVersion = "file_version";
	static final String CFolder = "folder";
	static final String CFolderUploadEmail = "folder_upload_email";
	static final String CGroup = "group";
	static final String CGroupMembership = "group_membership";
	static final String CHasCollaborations = "has_collaborations";
	static final String CHelpUrl = "help_url";
	static final String CId = "id";
	static final String CInactive = "inactive";
	static final String CIsConfirmed = "is_confirmed";
	static final String CIsExemptFromDeviceLimits = "is_exempt_from_device_limits";
	static final String CIsExemptFromLoginVerification = "is_exempt_from_login_verification";
	static final String CIsPasswordEnabled = "is_password_enabled";
	static final String CIsPasswordResetRequried = "is_password_reset_required";
	static final String CIsReplyComment = "is_reply_comment";
	static final String CIsSyncEnabled = "is_sync_enabled";
	static final String CItem = "item";
	static final String CItemCollection = "item_collection";
	static final String CItemStatus = "item_status";
	static final String CJobTitle = "job_title";
	static final String CLanguage = "language";
	static final String CLimit = "limit";
	static final String CLogin = "login";
	static final String CMaxUploadSize = "max_upload_size";
	static final String CMember = "member";
	static final String CMessage = "message";
	static final String CModifiedAt = "modified_at";
	static final String CModifiedBy = "modified_by";
	static final String CName = "name";
	static final String CNotify = "notify";
	static final String CNotSynced = "not_synced";
	static final String COffset = "offset";
	static final String COpen = "open";
	static final String COwnedBy = "owned_by";
	static final String CParent = "parent";
	static final String CParentId = "parent_id";
	static final String CPartiallySynced = "partially_synced";
	static final String CPathCollection = "path_collection";
	static final String CPending = "pending";
	static final String CPermissions = "permissions";
	static final String CPhone = "phone";
	static final String CPreviewCount = "preview_count";
	static final String CPreviewer = "previewer";
	/**
	 * This value and CViewerUploader each contain a space and are single role strings, not two
	 * roles, so they are matched as a whole.
	 */
	static final String CPreviewerUploader = "previewer uploader";
	static final String CPurgedAt = "purged_at";
	static final String CRecursive = "recursive";
	static final String CRejected = "rejected";
	static final String CRequestId = "request_id";
	static final String CRole = "role";
	static final String CSequenceId = "sequence_id";
	static final String CSha1 = "sha1";
	static final String CSharedLink = "shared_link";
	static final String CSize = "size";
	static final String CSpaceAmount = "space_amount";
	static final String CSpaceUsed = "space_used";
	static final String CStatus = "status";
	static final String CSynced = "synced";
	static final String CSyncState = "sync_state";
	static final String CTaggedMessage = "tagged_message";
	static final String CTotalCount = "total_count";
	static final String CTrackingCodes = "tracking_codes";
	static final String CTrash = "trash";
	static final String CTrashed = "trashed";
	static final String CTrashedAt = "trashed_at";
	static final String CTrue = "true";
	static final String CType = "type";
	static final String CUnsharedAt = "unshared_at";
	static final String CUploader = "uploader";
	static final String CUrl = "url";
	static final String CUser = "user";
	static final String CVanityUrl = "vanity_url";
	static final String CVersionNumber = "version_number";
	static final String CViewer = "viewer";
	static final String CViewerUploader = "viewer uploader";
	/**
	 * Field lists are names joined by commas with no spaces; this one expands to
	 * type,id,is_reply_comment,message,created_by,created_at,modified_at.
	 */
	static final String CCommentFieldsStandard = CType + "," + CId + "," + CIsReplyComment + "," + CMessage + "," + CCreatedBy + "," + CCreatedAt + "," + CModifiedAt;
	static final String CCommentFieldsSpecial = CTaggedMessage;
	/**
	 * Appends tagged_message as the eighth name after the seven standard ones.
	 */
	static final String CCommentFieldsAll = CCommentFieldsStandard + "," + CCommentFieldsSpecial;
	/**
	 * Eighteen file properties; sha1 appears here but not in the folder list.
	 */
	static final String CFileFieldsStandard = CSequenceId + "," + CETag + "," + CSha1 + "," + CName + "," + CDescription + "," + CSize + "," + CCreatedAt + "," + CModifiedAt + "," + CTrashedAt + "," + CPurgedAt + "," + CContentCreatedAt + "," + CContentModifiedAt + "," + CCreatedBy + "," + CModifiedBy + "," + COwnedBy + "," + CSharedLink + "," + CParent + "," + CItemStatus;
	static final String CFileFieldsSpecials = CVersionNumber + "," + CCommentCount;
	static final String CFileFieldsAll = CFileFieldsStandard + "," + CFileFieldsSpecials;
	/**
	 * Also eighteen names, but folder_upload_email takes the place of sha1 and the timestamps come
	 * in a different order than in the file list.
	 */
	static final String CFolderFieldsStandard = CSequenceId + "," + CETag + "," + CName + "," + CCreatedAt + "," + CModifiedAt + "," + CDescription + "," + CSize + "," + CCreatedBy + "," + CModifiedBy + "," + CTrashedAt + "," + CPurgedAt + "," + CContentCreatedAt + "," + CContentModifiedAt + "," + COwnedBy + "," + CSharedLink + "," + CFolderUploadEmail + "," + CParent + "," + CItemStatus;
	static final String CFolderFieldsSpecials = CSyncState + "," + CHasCollaborations;
	static final String CFolderFieldsAll = CFolderFieldsStandard + "," + CFolderFieldsSpecials;
	/**
	 * File-standard names plus both the file and the folder specials, so it covers either item
	 * type but leaves out folder_upload_email.
	 */
	static final String CObjectFieldsAll = CFileFieldsStandard + "," + CFileFieldsSpecials + "," + CFolderFieldsSpecials;
	/**
	 * Same as CObjectFieldsAll with folder_upload_email inserted before the file specials, which
	 * makes it the union of the file and folder standard lists plus all specials.
	 */
	static final String CListFields = CFileFieldsStandard + "," + CFolderUploadEmail + "," + CFileFieldsSpecials + "," + CFolderFieldsSpecials;
	/**
	 * Thirteen standard user properties; role and enterprise are in the seven specials instead.
	 */
	static final String CUserFieldsStandard = CName + "," + CLogin + "," + CCreatedAt + "," + CModifiedAt + "," + CLanguage + "," + CSpaceAmount + "," + CSpaceUsed + "," + CMaxUploadSize + "," + CStatus + "," + CJobTitle + "," + CPhone + "," + CAddress + "," + CAvatarUrl;
	static final String CUserFieldsSpecials = CRole + "," + CTrackingCodes + "," + CCanSeeManagedUsers + "," + CIsSyncEnabled + "," + CIsExemptFromDeviceLimits + "," + CIsExemptFromLoginVerification + "," + CEnterprise;
	static final String CUserFieldsAll = CUserFieldsStandard + "," + CUserFieldsSpecials;

	/**
	 * Converts an ISO 8601 string through SBUtils.iso8601TimeToDateTime. Empty input and
	 * unparseable input both return SBUtils.emptyDateTime(), so callers cannot tell a missing date
	 * from a malformed one.
	 */
	static final Date parseBoxDateTime(String S)
	{
		Date result = null;
		if (!SBStrUtils.stringIsEmpty(S))
		{
			try
			{
				result = SBUtils.iso8601TimeToDateTime(S);
			}
			catch (Exception e)
			{
				{
					// The failure is first passed to the default handler; when that returns true
					// the exception propagates and no empty date is returned.
					if (SBUtils.defaultExceptionHandler(e)) throw e;
				}
				result = SBUtils.emptyDateTime();
			}
		}
		else
		{
			result = SBUtils.emptyDateTime();
		}
		return result;
	}

	/**
	 * Parses the same way as the one-argument overload, but returns the caller's Default, which
	 * may be null, for blank or unparseable input.
	 */
	static final Date parseBoxDateTime(String S, Date Default)
	{
		Date result = null;
		if (!SBStrUtils.stringIsEmpty(S))
		{
			try
			{
				result = SBUtils.iso8601TimeToDateTime(S);
			}
			catch (Exception e)
			{
				{
					if (SBUtils.defaultExceptionHandler(e)) throw e;
				}
				result = Default;
			}
		}
		else
		{
			result = Default;
		}
		return result;
	}

	/**
	 * The busUnknown initializer is overwritten on every path, so an unrecognised string returns
	 * Default, not busUnknown; for example "disabled" with Default busActive returns busActive.
	 */
	static final TSBBoxUserStatus strToUserStatusDef(String S, TSBBoxUserStatus Default)
	{
		TSBBoxUserStatus result = TSBBoxUserStatus.busUnknown;
		if (SBStrUtils.stringEquals(S, CActive))
		{
			result = TSBBoxUserStatus.busActive;
		}
		else
			if (SBStrUtils.stringEquals(S, CInactive))
			{
				result = TSBBoxUserStatus.busInactive;
			}
			else
			{
				result = Default;
			}
		return result;
	}

	/**
	 * Inverse of strToUserStatusDef for the two known states; busUnknown gives the empty string. A
	 * null Status throws NullPointerException at the switch, as with every enum switch in this
	 * class.
	 */
	static final String userStatusToStr(TSBBoxUserStatus Status)
	{
		String result = "";
		switch (Status)
		{
			case busUnknown:
			{
				break;
			}
			case busActive:
			{
				result = CActive;
				break;
			}
			case busInactive:
			{
				result = CInactive;
				break;
			}
		}
		return result;
	}

	/**
	 * Tries the three role words in the order admin, coadmin, user; "coadmin" fails the first test
	 * and matches the second, giving burCoadmin.
	 */
	static final TSBBoxUserRole strToUserRoleDef(String S, TSBBoxUserRole Default)
	{
		TSBBoxUserRole result = TSBBoxUserRole.burUnknown;
		if (SBStrUtils.stringEquals(S, CAdmin))
		{
			result = TSBBoxUserRole.burAdmin;
		}
		else
			if (SBStrUtils.stringEquals(S, CCoadmin))
			{
				result = TSBBoxUserRole.burCoadmin;
			}
			else
				if (SBStrUtils.stringEquals(S, CUser))
				{
					result = TSBBoxUserRole.burUser;
				}
				else
				{
					result = Default;
				}
		return result;
	}

	/**
	 * Writes the same three words that strToUserRoleDef reads, so burAdmin, burCoadmin and burUser
	 * round-trip. The empty string written for burUnknown parses to whatever default the caller
	 * passes.
	 */
	static final String userRoleToStr(TSBBoxUserRole Role)
	{
		String result = "";
		switch (Role)
		{
			case burUnknown:
			{
				break;
			}
			case burAdmin:
			{
				result = CAdmin;
				break;
			}
			case burCoadmin:
			{
				result = CCoadmin;
				break;
			}
			case burUser:
			{
				result = CUser;
				break;
			}
		}
		return result;
	}

	/**
	 * Shares the admin word with user roles, so the same string gives bgrAdmin here and burAdmin
	 * in strToUserRoleDef; member is the only word specific to groups.
	 */
	static final TSBBoxGroupRole strToGroupRoleDef(String S, TSBBoxGroupRole Default)
	{
		TSBBoxGroupRole result = TSBBoxGroupRole.bgrUnknown;
		if (SBStrUtils.stringEquals(S, CAdmin))
		{
			result = TSBBoxGroupRole.bgrAdmin;
		}
		else
			if (SBStrUtils.stringEquals(S, CMember))
			{
				result = TSBBoxGroupRole.bgrMember;
			}
			else
			{
				result = Default;
			}
		return result;
	}

	/**
	 * bgrUnknown writes the empty string, so passing it back through strToGroupRoleDef yields the
	 * supplied default.
	 */
	static final String groupRoleToStr(TSBBoxGroupRole Role)
	{
		String result = "";
		switch (Role)
		{
			case bgrUnknown:
			{
				break;
			}
			case bgrAdmin:
			{
				result = CAdmin;
				break;
			}
			case bgrMember:
			{
				result = CMember;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns snake_case words such as not_synced; bssUnknown gives the empty string.
	 */
	static final String syncStateToStr(TSBBoxSyncState State)
	{
		String result = "";
		switch (State)
		{
			case bssUnknown:
			{
				break;
			}
			case bssNotSynced:
			{
				result = CNotSynced;
				break;
			}
			case bssPartiallySynced:
			{
				result = CPartiallySynced;
				break;
			}
			case bssSynced:
			{
				result = CSynced;
				break;
			}
		}
		return result;
	}

	/**
	 * Compares whole strings, so "synced" never matches inside "partially_synced"; any other input
	 * returns Default.
	 */
	static final TSBBoxSyncState strToSyncStateDef(String S, TSBBoxSyncState Default)
	{
		TSBBoxSyncState result = TSBBoxSyncState.bssUnknown;
		if (SBStrUtils.stringEquals(S, CNotSynced))
		{
			result = TSBBoxSyncState.bssNotSynced;
		}
		else
			if (SBStrUtils.stringEquals(S, CPartiallySynced))
			{
				result = TSBBoxSyncState.bssPartiallySynced;
			}
			else
				if (SBStrUtils.stringEquals(S, CSynced))
				{
					result = TSBBoxSyncState.bssSynced;
				}
				else
				{
					result = Default;
				}
		return result;
	}

	/**
	 * bslUnknown returns the empty string; the three other cases write open, collaborators or
	 * company.
	 */
	static final String accessToStr(TSBBoxSharedLinkAccess Access)
	{
		String result = "";
		switch (Access)
		{
			case bslUnknown:
			{
				break;
			}
			case bslOpen:
			{
				result = COpen;
				break;
			}
			case bslCollaborators:
			{
				result = CCollaborators;
				break;
			}
			case bslCompany:
			{
				result = CCompany;
				break;
			}
		}
		return result;
	}

	/**
	 * Exact match against the three access words; anything else returns Default.
	 */
	static final TSBBoxSharedLinkAccess strToAccessDef(String S, TSBBoxSharedLinkAccess Default)
	{
		TSBBoxSharedLinkAccess result = TSBBoxSharedLinkAccess.bslUnknown;
		if (SBStrUtils.stringEquals(S, COpen))
		{
			result = TSBBoxSharedLinkAccess.bslOpen;
		}
		else
			if (SBStrUtils.stringEquals(S, CCollaborators))
			{
				result = TSBBoxSharedLinkAccess.bslCollaborators;
			}
			else
				if (SBStrUtils.stringEquals(S, CCompany))
				{
					result = TSBBoxSharedLinkAccess.bslCompany;
				}
				else
				{
					result = Default;
				}
		return result;
	}

	/**
	 * Pairs the active word, also used for user status, with trashed.
	 */
	static final String objectStatusToStr(TSBBoxObjectStatus Status)
	{
		String result = "";
		switch (Status)
		{
			case bosUnknown:
			{
				break;
			}
			case bosActive:
			{
				result = CActive;
				break;
			}
			case bosTrashed:
			{
				result = CTrashed;
				break;
			}
		}
		return result;
	}

	/**
	 * An unrecognised status returns Default; for example "deleted" with Default bosUnknown
	 * returns bosUnknown.
	 */
	static final TSBBoxObjectStatus strToObjectStatusDef(String S, TSBBoxObjectStatus Default)
	{
		TSBBoxObjectStatus result = TSBBoxObjectStatus.bosUnknown;
		if (SBStrUtils.stringEquals(S, CActive))
		{
			result = TSBBoxObjectStatus.bosActive;
		}
		else
			if (SBStrUtils.stringEquals(S, CTrashed))
			{
				result = TSBBoxObjectStatus.bosTrashed;
			}
			else
			{
				result = Default;
			}
		return result;
	}

	/**
	 * Maps the seven named roles one-to-one onto the role words; bcrUnknown gives the empty
	 * string.
	 */
	static final String collaborationRoleToStr(TSBBoxCollaborationRole Role)
	{
		String result = "";
		switch (Role)
		{
			case bcrUnknown:
			{
				break;
			}
			case bcrEditor:
			{
				result = CEditor;
				break;
			}
			case bcrViewer:
			{
				result = CViewer;
				break;
			}
			case bcrPreviewer:
			{
				result = CPreviewer;
				break;
			}
			case bcrUploader:
			{
				result = CUploader;
				break;
			}
			case bcrPreviewerUploader:
			{
				result = CPreviewerUploader;
				break;
			}
			case bcrViewerUploader:
			{
				result = CViewerUploader;
				break;
			}
			case bcrCoOwner:
			{
				result = CCoOwner;
				break;
			}
		}
		return result;
	}

	/**
	 * Makes seven exact comparisons in the same order as collaborationRoleToStr. The two-word
	 * values must keep their single space: "viewer uploader" gives bcrViewerUploader, while
	 * "viewer_uploader" falls through to Default.
	 */
	static final TSBBoxCollaborationRole strToCollaborationRoleDef(String S, TSBBoxCollaborationRole Default)
	{
		TSBBoxCollaborationRole result = TSBBoxCollaborationRole.bcrUnknown;
		if (SBStrUtils.stringEquals(S, CEditor))
		{
			result = TSBBoxCollaborationRole.bcrEditor;
		}
		else
			if (SBStrUtils.stringEquals(S, CViewer))
			{
				result = TSBBoxCollaborationRole.bcrViewer;
			}
			else
				if (SBStrUtils.stringEquals(S, CPreviewer))
				{
					result = TSBBoxCollaborationRole.bcrPreviewer;
				}
				else
					if (SBStrUtils.stringEquals(S, CUploader))
					{
						result = TSBBoxCollaborationRole.bcrUploader;
					}
					else
						if (SBStrUtils.stringEquals(S, CPreviewerUploader))
						{
							result = TSBBoxCollaborationRole.bcrPreviewerUploader;
						}
						else
							if (SBStrUtils.stringEquals(S, CViewerUploader))
							{
								result = TSBBoxCollaborationRole.bcrViewerUploader;
							}
							else
								if (SBStrUtils.stringEquals(S, CCoOwner))
								{
									result = TSBBoxCollaborationRole.bcrCoOwner;
								}
								else
								{
									result = Default;
								}
		return result;
	}

	/**
	 * bcsUnknown writes the empty string; accepted, pending and rejected cover the other
	 * constants.
	 */
	static final String collaborationStatusToStr(TSBBoxCollaborationStatus Status)
	{
		String result = "";
		switch (Status)
		{
			case bcsUnknown:
			{
				break;
			}
			case bcsAccepted:
			{
				result = CAccepted;
				break;
			}
			case bcsPending:
			{
				result = CPending;
				break;
			}
			case bcsRejected:
			{
				result = CRejected;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns Default for anything outside accepted, pending and rejected.
	 */
	static final TSBBoxCollaborationStatus strToCollaborationStatusDef(String S, TSBBoxCollaborationStatus Default)
	{
		TSBBoxCollaborationStatus result = TSBBoxCollaborationStatus.bcsUnknown;
		if (SBStrUtils.stringEquals(S, CAccepted))
		{
			result = TSBBoxCollaborationStatus.bcsAccepted;
		}
		else
			if (SBStrUtils.stringEquals(S, CPending))
			{
				result = TSBBoxCollaborationStatus.bcsPending;
			}
			else
				if (SBStrUtils.stringEquals(S, CRejected))
				{
					result = TSBBoxCollaborationStatus.bcsRejected;
				}
				else
				{
					result = Default;
				}
		return result;
	}

}
