/*
 * Caches the Google Drive "about" data for an account: quota byte counts, change IDs, root folder
 * ID, language, sharing policy and the owning user. load fills the fields from a JSON object of
 * kind "drive#about". refresh asks the owning storage to fetch fresh data into this instance
 * through aboutGet.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElGoogleDriveAccountInfo extends TSBBaseObject
{
	protected TElGoogleDriveDataStorage FStorage;
	protected TElGoogleDriveUser FUser;
	protected String FDomainSharingPolicy;
	protected String FETag;
	protected String FLanguageCode;
	protected long FLargestChangeID;
	protected String FName;
	protected String FPermissionID;
	protected long FQuotaBytesTotal;
	protected long FQuotaBytesUsed;
	protected long FQuotaBytesUsedAggregate;
	protected long FQuotaBytesUsedInTrash;
	protected long FRemainingChangeIDs;
	protected String FRootFolderID;

	/**
	 * Resets every scalar field to empty or zero and clears the nested user. FUser must already
	 * exist, which is why the constructor creates it before calling clear.
	 */
	protected final void clear()
	{
		FDomainSharingPolicy = SBStrUtils.EmptyString;
		FETag = SBStrUtils.EmptyString;
		FLanguageCode = SBStrUtils.EmptyString;
		FLargestChangeID = 0;
		FName = SBStrUtils.EmptyString;
		FPermissionID = SBStrUtils.EmptyString;
		FQuotaBytesTotal = 0;
		FQuotaBytesUsed = 0;
		FQuotaBytesUsedAggregate = 0;
		FQuotaBytesUsedInTrash = 0;
		FRemainingChangeIDs = 0;
		FRootFolderID = SBStrUtils.EmptyString;
		FUser.clear();
	}

	/**
	 * When Update is true, fields missing from Data keep their current values; otherwise
	 * everything is cleared first.
	 */
	protected final void load(TElJsonObject Data, boolean Update)
	{
		String S = "";
		Object o = null;
		TElJsonObject Obj = null;
		if (!Update)
		{
			clear();
		}
		S = Data.getStringValue("kind", SBStrUtils.EmptyString);
		// A missing "kind" is accepted. Any other value, for example "drive#file", throws
		// SB_CLOUD_ERROR_INVALID_OBJECT_KIND before any field is changed.
		if (!(SBStrUtils.stringIsEmpty(S) || SBStrUtils.stringEquals(S, "drive#about")))
		{
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object kind: \"%s\"; expected: \"%s\"", S, "drive#about");
		}
		FDomainSharingPolicy = Data.getStringValue("domainSharingPolicy", FDomainSharingPolicy);
		// Unlike most fields here, etag and languageCode fall back to empty rather than to their
		// current value. A partial update without these keys therefore blanks them.
		FETag = Data.getStringValue("etag", SBStrUtils.EmptyString);
		FLanguageCode = Data.getStringValue("languageCode", SBStrUtils.EmptyString);
		FLargestChangeID = Data.getIntegerValue("largestChangeId", FLargestChangeID);
		FName = Data.getStringValue("name", FName);
		FPermissionID = Data.getStringValue("permissionId", FPermissionID);
		FQuotaBytesTotal = Data.getIntegerValue("quotaBytesTotal", FQuotaBytesTotal);
		FQuotaBytesUsed = Data.getIntegerValue("quotaBytesUsed", FQuotaBytesUsed);
		FQuotaBytesUsedAggregate = Data.getIntegerValue("quotaBytesUsedAggregate", FQuotaBytesUsedAggregate);
		FQuotaBytesUsedInTrash = Data.getIntegerValue("quotaBytesUsedInTrash", FQuotaBytesUsedInTrash);
		FRemainingChangeIDs = Data.getIntegerValue("remainingChangeIds", FRemainingChangeIDs);
		FRootFolderID = Data.getStringValue("rootFolderId", FRootFolderID);
		// A missing "user" object clears the user only on a full load; during an update the cached
		// user is kept.
		Obj = Data.getObjectIfExists("user");
		if (Obj == null)
		{
			if (!Update)
			{
				FUser.clear();
			}
		}
		else
		{
			FUser.load(Obj, Update);
		}
	}

	/**
	 * The user object must be created before clear runs, because clear calls FUser.clear().
	 */
	public TElGoogleDriveAccountInfo(TElGoogleDriveDataStorage AStorage)
	{
		super();
		FStorage = AStorage;
		FUser = new TElGoogleDriveUser();
		clear();
	}

	@Override
	public void Destroy()
	{
		// The user is freed through a holder so that freeAndNil can set the reference to null. The
		// storage link is then dropped without being freed, since it is not owned here.
		Object[] UserHolder = new Object[] { FUser };
		SBUtils.freeAndNil(UserHolder);
		FUser = (TElGoogleDriveUser)UserHolder[0];
		FStorage = null;
		super.Destroy();
	}

	public final void refresh()
	{
		// Without a storage this throws SB_CLOUD_ERROR_STORAGE_NOT_FOUND instead of returning
		// stale data.
		if (FStorage != null)
		{
			FStorage.aboutGet(SBStrUtils.EmptyString, this);
		}
		else
		{
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Google Drive data storage not found");
		}
	}

	public String getDomainSharingPolicy()
	{
		String result = "";
		result = FDomainSharingPolicy;
		return result;
	}

	public String getETag()
	{
		String result = "";
		result = FETag;
		return result;
	}

	public String getLanguageCode()
	{
		String result = "";
		result = FLanguageCode;
		return result;
	}

	public long getLargestChangeID()
	{
		long result = 0;
		result = FLargestChangeID;
		return result;
	}

	public String getName()
	{
		String result = "";
		result = FName;
		return result;
	}

	public String getPermissionID()
	{
		String result = "";
		result = FPermissionID;
		return result;
	}

	public long getQuotaBytesTotal()
	{
		long result = 0;
		result = FQuotaBytesTotal;
		return result;
	}

	public long getQuotaBytesUsed()
	{
		long result = 0;
		result = FQuotaBytesUsed;
		return result;
	}

	public long getQuotaBytesUsedAggregate()
	{
		long result = 0;
		result = FQuotaBytesUsedAggregate;
		return result;
	}

	public long getQuotaBytesUsedInTrash()
	{
		long result = 0;
		result = FQuotaBytesUsedInTrash;
		return result;
	}

	public long getRemainingChangeIDs()
	{
		long result = 0;
		result = FRemainingChangeIDs;
		return result;
	}

	public String getRootFolderID()
	{
		String result = "";
		result = FRootFolderID;
		return result;
	}

	public TElGoogleDriveUser getUser()
	{
		TElGoogleDriveUser result = null;
		result = FUser;
		return result;
	}
	
	public TElGoogleDriveAccountInfo()
	{
		super();
	}
}
