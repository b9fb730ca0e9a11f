/*
 * Holds the properties of a shared link read from a JSON object: three URLs, download and preview
 * counts, a password flag, an unshare date, an access level and an optional nested permissions
 * object. load fills the fields either from a cleared state or as an update that keeps current
 * values where keys are absent. Any "permissions" object in the data is handed to a child that is
 * created on demand. assign and clone_2 copy the state, giving the copy its own permissions child
 * rather than sharing the source's. clear, load and Destroy release the child through the same
 * one-element-array helper pattern.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

public class TElBoxSharedLink extends TSBBaseObject
{
	/**
	 * Owner given at construction; clone_2 hands the same owner to the copy.
	 */
	protected TElBoxDataStorageObject FOwner;
	
	protected Date FUnsharedAt;
	protected TSBBoxSharedLinkAccess FAccess;
	protected String FUrl;
	protected String FVanityUrl;
	protected String FDownloadUrl;
	protected long FDownloadCount;
	protected long FPreviewCount;
	protected TElBoxSharedLinkPermissions FPermissions;
	protected boolean FIsPasswordEnabled;
	
	/**
	 * Resets the fields to the values the owning constructor sets, except that the permissions
	 * child goes through freeAndNil instead of being set to null directly.
	 */
	protected final void clear()
	{
		FAccess = TSBBoxSharedLinkAccess.bslUnknown;
		FDownloadCount = 0;
		FIsPasswordEnabled = false;
		FPreviewCount = 0;
		FUnsharedAt = SBUtils.emptyDateTime();
		// Each string is wrapped in a one-element array so the helper can replace it, read back,
		// and then overwritten with EmptyString whatever the helper left.
		String[] downloadUrl = new String[] { FDownloadUrl };
		SBUtils.releaseString(downloadUrl);
		FDownloadUrl = downloadUrl[0];
		FDownloadUrl = SBStrUtils.EmptyString;
		String[] url = new String[] { FUrl };
		SBUtils.releaseString(url);
		FUrl = url[0];
		FUrl = SBStrUtils.EmptyString;
		String[] vanityUrl = new String[] { FVanityUrl };
		SBUtils.releaseString(vanityUrl);
		FVanityUrl = vanityUrl[0];
		FVanityUrl = SBStrUtils.EmptyString;
		Object[] permissions = new Object[] { FPermissions };
		SBUtils.freeAndNil(permissions);
		FPermissions = (TElBoxSharedLinkPermissions) permissions[0];
	}
	
	
	/**
	 * With Update false the object is cleared first, so every missing key falls back to the
	 * cleared default. With Update true, current values serve as fallbacks: data holding only
	 * "url" changes just FUrl and leaves the counts, flags, URLs and permissions as they were.
	 */
	protected final void load(TElJsonObject Data, boolean Update)
	{
		TElJsonObject obj = null;
		if (!Update)
			clear();
		FUrl = Data.getStringValue("url", FUrl);
		FDownloadUrl = Data.getStringValue("download_url", FDownloadUrl);
		FVanityUrl = Data.getStringValue("vanity_url", FVanityUrl);
		FIsPasswordEnabled = Data.getBooleanValue("is_password_enabled", FIsPasswordEnabled);
		// The fallback here is the empty string rather than the current date, so FUnsharedAt is
		// reparsed from an empty string even in update mode when the key is absent.
		FUnsharedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("unshared_at", SBStrUtils.EmptyString));
		FDownloadCount = Data.getIntegerValue("download_count", FDownloadCount);
		FPreviewCount = Data.getIntegerValue("preview_count", FPreviewCount);
		// The current access level is passed as the fallback argument.
		FAccess = SBBoxDataStorage.strToAccessDef(Data.getStringValue("access", SBStrUtils.EmptyString), FAccess);
		obj = Data.getObjectIfExists("permissions");
		// Without a "permissions" key a full load drops the child, while an update keeps it.
		if ((obj == null))
		{
			if (!Update)
			{
				Object[] permissions = new Object[] { FPermissions };
				SBUtils.freeAndNil(permissions);
				FPermissions = (TElBoxSharedLinkPermissions) permissions[0];
			}
		}
		else
		{
			// The child is created only when the data supplies permissions, and it is loaded with
			// the same Update flag.
			if ((FPermissions == null))
				FPermissions = new TElBoxSharedLinkPermissions(this);
			FPermissions.load(obj, Update);
		}
	}
	
	
	public TElBoxSharedLink(TElBoxDataStorageObject AOwner)
	{
		FOwner = AOwner;
		FAccess = TSBBoxSharedLinkAccess.bslUnknown;
		FDownloadCount = 0;
		this.FDownloadUrl = SBStrUtils.EmptyString;
		this.FIsPasswordEnabled = false;
		this.FPermissions = null;
		this.FPreviewCount = 0;
		this.FUnsharedAt = SBUtils.emptyDateTime();
		this.FUrl = SBStrUtils.EmptyString;
		this.FVanityUrl = SBStrUtils.EmptyString;
	}
	
	
	/**
	 * Releases the strings and the permissions child before the base class teardown. Unlike clear,
	 * it does not set the strings to EmptyString afterwards.
	 */
	@Override
	public void Destroy()
	{
		String[] downloadUrl = new String[] { FDownloadUrl };
		SBUtils.releaseString(downloadUrl);
		FDownloadUrl = downloadUrl[0];
		String[] url = new String[] { FUrl };
		SBUtils.releaseString(url);
		FUrl = url[0];
		String[] vanityUrl = new String[] { FVanityUrl };
		SBUtils.releaseString(vanityUrl);
		FVanityUrl = vanityUrl[0];
		Object[] permissions = new Object[] { FPermissions };
		SBUtils.freeAndNil(permissions);
		FPermissions = (TElBoxSharedLinkPermissions) permissions[0];
		super.Destroy();
	}
	
	
	/**
	 * Clears first, so a null Source leaves this object in the cleared state, and a Source without
	 * permissions leaves none here. Strings are shared references, the date goes through
	 * dateTimeClone, and permissions are rebuilt as a new child owned by this object.
	 */
	public final void assign(TElBoxSharedLink Source)
	{
		clear();
		if ((Source != null))
		{
			FAccess = Source.FAccess;
			FDownloadCount = Source.FDownloadCount;
			FDownloadUrl = Source.FDownloadUrl;
			FIsPasswordEnabled = Source.FIsPasswordEnabled;
			FPreviewCount = Source.FPreviewCount;
			FUnsharedAt = SBUtils.dateTimeClone(Source.FUnsharedAt);
			FUrl = Source.FUrl;
			FVanityUrl = Source.FVanityUrl;
			if ((Source.FPermissions != null))
			{
				FPermissions = new TElBoxSharedLinkPermissions(this);
				FPermissions.assign(Source.FPermissions);
			}
		}
	}
	
	
	/**
	 * Creates copy of the share link Data.
	 * 
	 * @return Returns the clone of the share link.
	 */
	
	public final TElBoxSharedLink clone_2()
	{
		// Builds the copy under the same owner, then lets assign copy the fields, so the copy's
		// permissions child belongs to the copy.
		TElBoxSharedLink result = null;
		result = new TElBoxSharedLink(FOwner);
		result.assign(this);
		return result;
	}
	
	
	/**
	 * A value that indicates who can access the shared link.
	 */
	
	public TSBBoxSharedLinkAccess getAccess()
	{
		TSBBoxSharedLinkAccess result = TSBBoxSharedLinkAccess.bslUnknown;
		result = FAccess;
		return result;
	}
	
	
	/**
	 *  the number of times the file has been downloaded
	 */
	
	public long getDownloadCount()
	{
		long result = 0;
		result = FDownloadCount;
		return result;
	}
	
	
	/**
	 * Direct download URL.
	 */
	
	public String getDownloadURL()
	{
		String result = "";
		result = FDownloadUrl;
		return result;
	}
	
	
	/**
	 *  the value of the shared link's password setting
	 */
	
	public boolean getIsPasswordEnabled()
	{
		boolean result = false;
		result = FIsPasswordEnabled;
		return result;
	}
	
	
	/**
	 *  shared link's access level permissions
	 */
	
	public TElBoxSharedLinkPermissions getPermissions()
	{
		TElBoxSharedLinkPermissions result = null;
		result = FPermissions;
		return result;
	}
	
	
	/**
	 * the number of times the file has been previewed
	 */
	
	public long getPreviewCount()
	{
		long result = 0;
		result = FPreviewCount;
		return result;
	}
	
	
	/**
	 *  shared link's expiration. Optional
	 */
	
	public Date getUnsharedAt()
	{
		Date result = null;
		result = FUnsharedAt;
		return result;
	}
	
	
	/**
	 *  long url of the shared link 
	 */
	
	public String getURL()
	{
		String result = "";
		result = FUrl;
		return result;
	}
	
	
	/**
	 *  Vanity or Custom URL.
	 */
	
	public String getVanityURL()
	{
		String result = "";
		result = FVanityUrl;
		return result;
	}
	
	
	/**
	 * Leaves every field at its Java default, so strings, date, access and owner are null, unlike
	 * the owner constructor, which sets empty values and bslUnknown.
	 */
	public TElBoxSharedLink()
	{
	}
	
	
}
