/*
 * Holds the profile of a OneDrive user (id, names, gender, locale, link and last update time),
 * filled from a JSON object by load and tied to the data storage it came from. load first clears
 * the fields, requires a non-empty "id", then copies each string and parses "updated_time".
 * refresh hands this object and its id to the storage's userGet, and getStorage throws when no
 * storage was given. assign and clone_2 copy every profile field, and a clone shares the same
 * storage reference.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElOneDriveUserInfo extends TSBBaseObject {
	protected TElOneDriveDataStorage FStorage;
	protected String FFirstName;
	protected String FGender;
	protected String FID;
	protected String FLastName;
	protected String FLink;
	protected String FLocale;
	protected String FName;
	protected java.util.Date FUpdatedTime;
	
	/**
	 * Returns the owning storage or throws a storage-not-found error, so callers never receive
	 * null.
	 */
	protected final ObnoRix.Cloud.TElOneDriveDataStorage getStorage()
	{
		ObnoRix.Cloud.TElOneDriveDataStorage result = null;
		if ( FStorage != null )
		{
			result = FStorage;
			return result;
		}
		
		throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "OneDrive data storage not found");
	}

	protected final void load(TElJsonObject Data)
	{
		String s;
		java.util.Date[] value;
		// clear leaves FID as it is; the next line overwrites it.
		clear(  );
		FID = Data.getStringValue("id", SBStrUtils.EmptyString);
		// When the id is missing or empty, the error is raised after clear. The other fields are
		// already reset by then, and FID holds the empty value.
		if ( SBStrUtils.stringIsEmpty( FID ) )
			{
				throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_ID, "No object ID specified");
			}
		FName = Data.getStringValue("name", SBStrUtils.EmptyString);
		FFirstName = Data.getStringValue("first_name", SBStrUtils.EmptyString);
		FLastName = Data.getStringValue("last_name", SBStrUtils.EmptyString);
		FGender = Data.getStringValue("gender", SBStrUtils.EmptyString);
		FLocale = Data.getStringValue("locale", SBStrUtils.EmptyString);
		FLink = Data.getStringValue("link", SBStrUtils.EmptyString);
		s = Data.getStringValue("updated_time", SBStrUtils.EmptyString);
		// The one-slot array acts as an out parameter. It starts as null, and FUpdatedTime takes
		// whatever the helper leaves in it.
		value = new java.util.Date[1];
		SBOneDriveDataStorage.tryOneDriveStrToDateTime( s, value );
		FUpdatedTime = value[0];
	}

	
	/**
	 * Every string starts empty and the date starts as the library's empty value, so the getters
	 * return no null until a setter stores one.
	 */
	public TElOneDriveUserInfo( TElOneDriveDataStorage AStorage )
	{
		super();
		FStorage = AStorage;
		FFirstName = SBStrUtils.EmptyString;
		FGender = SBStrUtils.EmptyString;
		FID = SBStrUtils.EmptyString;
		FLastName = SBStrUtils.EmptyString;
		FLink = SBStrUtils.EmptyString;
		FLocale = SBStrUtils.EmptyString;
		FName = SBStrUtils.EmptyString;
		FUpdatedTime = SBUtils.emptyDateTime();
	}

	/**
	 * Copies all profile fields, including FID but not FStorage. A null Source fails the
	 * instanceof check and changes nothing.
	 */
	public final void assign( TElOneDriveUserInfo Source )
	{
		if (Source instanceof TElOneDriveUserInfo)
		{
			FFirstName = Source.FFirstName;
			FGender = Source.FGender;
			FID = Source.FID;
			FLastName = Source.FLastName;
			FLink = Source.FLink;
			FLocale = Source.FLocale;
			FName = Source.FName;
			FUpdatedTime = Source.FUpdatedTime;
		}
	}

	public final void clear(  )
	{
		FFirstName = SBStrUtils.EmptyString;
		FGender = SBStrUtils.EmptyString;
		FLastName = SBStrUtils.EmptyString;
		FLink = SBStrUtils.EmptyString;
		FLocale = SBStrUtils.EmptyString;
		FName = SBStrUtils.EmptyString;
		FUpdatedTime = SBUtils.emptyDateTime();
	}

	/**
	 * The copy keeps this object's storage, so calling refresh on it works against the same
	 * storage.
	 */
	public final TElOneDriveUserInfo clone_2()
	{
		TElOneDriveUserInfo result = null;
		result = new TElOneDriveUserInfo(FStorage);
		result.assign(this);
		return result;
	}

	/**
	 * Uses the current FID, so an object that was never loaded asks for the empty id. With no
	 * storage set, it throws before calling out.
	 */
	public final void refresh(  )
	{
		getStorage().userGet(FID, this);
	}

	
	public String getFirstName(  ) { String result = "";
		result = FFirstName;
		return result;
	}
	
	public void setFirstName(String firstName) {
	FFirstName = firstName;
	}
	public String getGender(  ) { String result = "";
		result = FGender;
		return result;
	}
	
	public void setGender(String gender) {
	FGender = gender;
	}
	public String getID(  ) { String result = "";
		result = FID;
		return result;
	}
	
	public void setID(String id) {
	FID = id;
	}
	public String getLastName(  ) { String result = "";
		result = FLastName;
		return result;
	}
	
	public void setLastName(String lastName) {
	FLastName = lastName;
	}
	public String getLink(  ) { String result = "";
		result = FLink;
		return result;
	}
	public void setLink(String link) {
	FLink = link;
	}
	public String getLocale(  ) { String result = "";
		result = FLocale;
		return result;
	}
	public void setLocale(String locale) {
	FLocale = locale;
	}
	public String getName(  ) { String result = "";
		result = FName;
		return result;
	}
	public void setName(String name) {
	FName = name;
	}
	public java.util.Date getUpdatedTime(  ) { java.util.Date result = null;
		result = FUpdatedTime;
		return result;
	}
	public void setUpdatedTime(java.util.Date updatedTime) {
	FUpdatedTime = updatedTime;
	}

	/**
	 * Fields keep their Java defaults here: the strings, the date and FStorage are all null, so
	 * refresh throws.
	 */
	public TElOneDriveUserInfo()
	{
	}
	
}
