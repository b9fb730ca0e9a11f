/*
 * Holds the metadata of one Google Drive file as a local object and routes edits and file
 * operations to the storage that created it. load fills or refreshes the fields from a
 * "drive#file" JSON object, either replacing everything or overwriting only the keys present in
 * the response; owners, the last modifying user and the user permission become child objects that
 * this object frees itself. Setters compare against the cached value and, only when it differs,
 * send a small JSON patch through the storage together with the ID and ETag; operations such as
 * trash, move and refresh also pass the object to the storage. Every storage call goes through
 * getStorage, which throws once the storage reference is null, including after Destroy.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElStream;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElGoogleDriveDataStorageObject extends TElCustomDataStorageObject {
	/**
	 * Set by the storage-taking constructor and cleared in Destroy; getStorage reads it for every
	 * remote call.
	 */
	protected TElGoogleDriveDataStorage FStorage;

	protected String FAlternateLink;
	protected boolean FAppDataContents;
	protected TElGoogleDriveComments FComments;
	protected Date FCreatedDate;
	protected String FDescription;
	protected boolean FEditable;
	/**
	 * Sent with every patch, get, touch, trash and untrash request; load replaces it on each call
	 * and empties it when the response has no "etag" key, even in update mode.
	 */
	protected String FETag;
	protected boolean FExplicitlyTrashed;
	protected String FIconLink;
	protected String FID;
	protected boolean FHidden;
	protected String FKind;
	protected TElGoogleDriveUser FLastModifyingUser;
	protected String FLastModifyingUserName;
	protected Date FLastViewedByMeDate;
	protected String FMimeType;
	protected Date FModifiedByMeDate;
	protected Date FModifiedDate;
	protected String[] FOwnerNames;
	/**
	 * Owns its TElGoogleDriveUser items: clearOwners frees them, so an entry must not be shared
	 * with another object.
	 */
	protected ArrayList FOwners;
	/**
	 * Parent folder IDs, taken from the "id" of each object in the "parents" array, in array
	 * order.
	 */
	protected String[] FParents;
	protected TElGoogleDrivePermissions FPermissions;
	protected TElGoogleDriveProperties FProperties;
	protected boolean FRestricted;
	protected String FSelfLink;
	protected boolean FShared;
	protected Date FSharedWithMeDate;
	protected boolean FStarred;
	protected String FThumbnailLink;
	protected boolean FTrashed;
	protected TElGoogleDrivePermission FUserPermission;
	protected boolean FViewed;
	protected String FWebContentLink;
	protected boolean FWritersCanShare;

	/**
	 * Each slot is set to null before its user is freed, so the list never holds a freed item
	 * while the loop runs; with an empty list nothing is done.
	 */
	protected final void clearOwners() {
		int i = 0;
		TElGoogleDriveUser Item = null;
		if (FOwners.getCount() != 0) {
			for (i = 0; i <= FOwners.getCount() - 1; i++) {
				Item = (TElGoogleDriveUser)FOwners.getItem(i);
				FOwners.setItem(i, (TElGoogleDriveUser)null);
				Object[] os = new Object[]{Item};
				SBUtils.freeAndNil(os);
				Item = (TElGoogleDriveUser)os[0];
			}
			FOwners.clear();
		}
	}

	/**
	 * Returns the owning storage, or throws EElGoogleDriveDataStorageError with the
	 * storage-not-found code when the reference is null, as it is after Destroy or when the
	 * parameterless constructor was used.
	 */
	protected final TElGoogleDriveDataStorage getStorage() {
		TElGoogleDriveDataStorage result = null;
		if (FStorage != null) {
			result = FStorage;
			return result;
		}
		throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Google Drive data storage not found");
	}

	/**
	 * With Update false the object is cleared first, "kind" must read exactly "drive#file" or an
	 * invalid-response error is thrown, and "id" is read with no fallback. With Update true each
	 * absent key keeps its current value, so a partial response such as {"title":"a.txt"} changes
	 * only the name. The ETag and the five dates are exceptions: they are read with an empty
	 * default and reassigned on every call.
	 */
	protected void load(TElJsonObject Data, boolean Update) {
		String Tmp = null;
		TElJsonObject Obj = null;
		TElJsonArray Arr = null;
		TElJsonObject Obj1 = null;
		int i = 0;
		String[] oldArr = null;
		if (!Update) {
			clear();
			FKind = Data.getStringValue("kind");
			if (!SBStrUtils.stringEquals(FKind, "drive#file")) {
				throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
			}
			FID = Data.getStringValue("id");
		} else {
			FKind = Data.getStringValue("kind", FKind);
			FID = Data.getStringValue("id", FID);
		}
		FAlternateLink = Data.getStringValue("alternateLink", FAlternateLink);
		FAppDataContents = Data.getBooleanValue("appDataContents", FAppDataContents);
		FDescription = Data.getStringValue("description", FDescription);
		FEditable = Data.getBooleanValue("editable", FEditable);
		FETag = Data.getStringValue("etag", SBStrUtils.EmptyString);
		FExplicitlyTrashed = Data.getBooleanValue("explicitlyTrashed", FExplicitlyTrashed);
		FIconLink = Data.getStringValue("iconLink", FIconLink);
		FLastModifyingUserName = Data.getStringValue("lastModifyingUserName", FLastModifyingUserName);
		FMimeType = Data.getStringValue("mimeType", FMimeType);
		super.FName = Data.getStringValue("title", super.FName);
		FSelfLink = Data.getStringValue("selfLink", FSelfLink);
		FShared = Data.getBooleanValue("shared", FShared);
		FThumbnailLink = Data.getStringValue("thumbnailLink", FThumbnailLink);
		FWebContentLink = Data.getStringValue("webContentLink", FWebContentLink);
		FWritersCanShare = Data.getBooleanValue("writersCanShare", FWritersCanShare);
		// A missing date key yields an empty string here, and whatever the parser returns for it
		// replaces the stored date.
		Tmp = Data.getStringValue("createdDate", SBStrUtils.EmptyString);
		FCreatedDate = SBGoogleDriveDataStorage.parseGoogleDriveDateTime(Tmp);
		Tmp = Data.getStringValue("lastViewedByMeDate", SBStrUtils.EmptyString);
		FLastViewedByMeDate = SBGoogleDriveDataStorage.parseGoogleDriveDateTime(Tmp);
		Tmp = Data.getStringValue("modifiedByMeDate", SBStrUtils.EmptyString);
		FModifiedByMeDate = SBGoogleDriveDataStorage.parseGoogleDriveDateTime(Tmp);
		Tmp = Data.getStringValue("modifiedDate", SBStrUtils.EmptyString);
		FModifiedDate = SBGoogleDriveDataStorage.parseGoogleDriveDateTime(Tmp);
		Tmp = Data.getStringValue("sharedWithMeDate", SBStrUtils.EmptyString);
		FSharedWithMeDate = SBGoogleDriveDataStorage.parseGoogleDriveDateTime(Tmp);
		// The five label flags come from a nested "labels" object; without that object all five
		// keep their values.
		Obj = Data.getObjectIfExists("labels");
		if (Obj != null) {
			FHidden = Obj.getBooleanValue("hidden", FHidden);
			FRestricted = Obj.getBooleanValue("restricted", FRestricted);
			FStarred = Obj.getBooleanValue("starred", FStarred);
			FTrashed = Obj.getBooleanValue("trashed", FTrashed);
			FViewed = Obj.getBooleanValue("viewed", FViewed);
		}
		// When the key exists the array is resized to the JSON array's length and each slot is
		// filled through getStringValue with an empty-string default.
		Arr = Data.getArrayIfExists("ownerNames");
		if (Arr != null) {
			oldArr = FOwnerNames;
			FOwnerNames = new String[Arr.getLength()];
			system.fpc_initialize_array_unicodestring(FOwnerNames, 0);
			FOwnerNames = (String[])system.fpc_setlength_dynarr_generic(oldArr, FOwnerNames, false, true);
			for (i = 0; i <= Arr.getLength() - 1; i++) {
				Tmp = Arr.getStringValue(i, SBStrUtils.EmptyString);
				FOwnerNames[i] = Tmp;
			}
		}
		// An "owners" array replaces the whole owner list, also in update mode; without the key
		// the list is left as it is.
		Arr = Data.getArrayIfExists("owners");
		if (Arr != null) {
			loadOwners(Arr);
		}
		// Elements that are not objects leave their slot unwritten. Example:
		// [{"id":"A"},{"id":"B"}] gives FParents {"A","B"}, and getParent then returns an empty
		// string because there are two parents.
		Arr = Data.getArrayIfExists("parents");
		if (Arr != null) {
			oldArr = FParents;
			FParents = new String[Arr.getLength()];
			system.fpc_initialize_array_unicodestring(FParents, 0);
			FParents = (String[])system.fpc_setlength_dynarr_generic(oldArr, FParents, false, true);
			for (i = 0; i <= Arr.getLength() - 1; i++) {
				Obj1 = Arr.getObjectIfExists(i);
				if (Obj1 != null) {
					Tmp = Obj1.getStringValue("id", SBStrUtils.EmptyString);
					FParents[i] = Tmp;
				}
			}
		}
		// The user object is created on first need and reused afterwards, so update mode loads
		// into the existing instance.
		Obj1 = Data.getObjectIfExists("lastModifyingUser");
		if (Obj1 != null) {
			if (FLastModifyingUser == null) {
				FLastModifyingUser = new TElGoogleDriveUser();
			}
			try {
				FLastModifyingUser.load(Obj1, Update);
			} catch (Exception e) {
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				if (!Update) {
					Object[] os = new Object[]{FLastModifyingUser};
					SBUtils.freeAndNil(os);
					FLastModifyingUser = (TElGoogleDriveUser)os[0];
				}
			}
		}
		// Same pattern as the last modifying user, with this object passed to the permission's
		// constructor.
		Obj1 = Data.getObjectIfExists("userPermission");
		if (Obj1 != null) {
			if (FUserPermission == null) {
				FUserPermission = new TElGoogleDrivePermission(this);
			}
			try {
				FUserPermission.load(Obj1, Update);
			} catch (Exception e) {
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				if (!Update) {
					Object[] os = new Object[]{FUserPermission};
					SBUtils.freeAndNil(os);
					FUserPermission = (TElGoogleDrivePermission)os[0];
				}
			}
		}
	}

	/**
	 * Clears the list first, then builds one user per object element; non-object elements are
	 * skipped and users whose load fails are freed instead of added, so getOwnerCount can end
	 * below the JSON array's length.
	 */
	protected final void loadOwners(TElJsonArray Arr) {
		int i = 0;
		TElJsonObject Item = null;
		TElGoogleDriveUser Owner = null;
		clearOwners();
		for (i = 0; i <= Arr.getLength() - 1; i++) {
			Item = Arr.getObjectIfExists(i);
			if (Item != null) {
				Owner = new TElGoogleDriveUser();
				try {
					Owner.load(Item, false);
					// Adding only after a successful load keeps half-filled users out of the list.
					FOwners.add(Owner);
				} catch (Exception e) {
					if (SBUtils.defaultExceptionHandler(e))
						throw e;
					Object[] os = new Object[]{Owner};
					SBUtils.freeAndNil(os);
					Owner = (TElGoogleDriveUser)os[0];
				}
			}
		}
	}

	/**
	 * Skips the request when the value equals the cached one. FDescription is not assigned in this
	 * method; this object is handed to filePatch together with the body {"description": Value}.
	 */
	public final void setDescription(String Value) {
		TElJsonObject Envelope = null;
		if (!SBStrUtils.stringEquals(FDescription, Value)) {
			Envelope = new TElJsonObject();
			try {
				Envelope.setStringValue("description", Value);
				getStorage().filePatch(FID, FETag, false, false, false, false, Envelope, SBStrUtils.EmptyString, this);
			} finally {
				Object[] os = new Object[]{Envelope};
				SBUtils.freeAndNil(os);
				Envelope = (TElJsonObject)os[0];
			}
		}
	}

	/**
	 * Like setRestricted and setStarred, sends a label patch only when the cached flag differs
	 * from Value.
	 */
	public final void setHidden(boolean Value) {
		if (FHidden != Value) {
			setLabel("hidden", Value);
		}
	}

	/**
	 * Builds a body of the form {"labels":{LabelName:LabelValue}}, for example
	 * {"labels":{"starred":true}}, so each request carries exactly one label.
	 */
	protected final void setLabel(String LabelName, boolean LabelValue) {
		TElJsonObject Envelope = new TElJsonObject();
		try {
			TElJsonObject Labels = new TElJsonObject();
			Labels.setBooleanValue(LabelName, LabelValue);
			Envelope.setValue("labels", Labels);
			getStorage().filePatch(FID, FETag, false, false, false, false, Envelope, SBStrUtils.EmptyString, this);
		} finally {
			Object[] os = new Object[]{Envelope};
			SBUtils.freeAndNil(os);
			Envelope = (TElJsonObject)os[0];
		}
	}

	/**
	 * Compares with dateTimeCompare, so an equal date sends nothing. The value is formatted as RFC
	 * 3339 text and patched under "modifiedDate"; unlike the other patches in this class, the
	 * fifth flag passed to filePatch is true.
	 */
	public final void setModifiedDate(Date Value) {
		String StrValue = null;
		TElJsonObject Envelope = null;
		if (SBUtils.dateTimeCompare(FModifiedDate, Value) != 0) {
			Envelope = new TElJsonObject();
			try {
				StrValue = SBUtils.dateTimeToRFC3339(Value, true);
				Envelope.setStringValue("modifiedDate", StrValue);
				getStorage().filePatch(FID, FETag, false, false, true, false, Envelope, SBStrUtils.EmptyString, this);
			} finally {
				Object[] os = new Object[]{Envelope};
				SBUtils.freeAndNil(os);
				Envelope = (TElJsonObject)os[0];
			}
		}
	}

	public final void setRestricted(boolean Value) {
		if (FRestricted != Value) {
			setLabel("restricted", Value);
		}
	}

	public final void setStarred(boolean Value) {
		if (FStarred != Value) {
			setLabel("starred", Value);
		}
	}

	/**
	 * Valid indexes run from 0 to getOwnerCount() - 1.
	 */
	public final TElGoogleDriveUser getOwner(int Index) {
		TElGoogleDriveUser result = null;
		result = (TElGoogleDriveUser)FOwners.getItem(Index);
		return result;
	}

	public final int getOwnerCount() {
		int result = 0;
		result = FOwners.getCount();
		return result;
	}

	/**
	 * Returns the single parent ID, or an empty string when there are zero parents or more than
	 * one; a null array counts as zero.
	 */
	public final String getParent() {
		String result = null;
		if ((FParents != null ? FParents.length : 0) != 1) {
			result = SBStrUtils.EmptyString;
		}
		else {
			result = FParents[0];
		}
		return result;
	}

	/**
	 * Sets every field to an empty or false value and creates the comments, permissions and
	 * properties collections with this object passed to each; the last modifying user and user
	 * permission stay null until load finds them.
	 */
	public TElGoogleDriveDataStorageObject(TElGoogleDriveDataStorage AStorage) {
		super();
		FStorage = AStorage;
		FAlternateLink = SBStrUtils.EmptyString;
		FAppDataContents = false;
		FComments = new TElGoogleDriveComments(this);
		FCreatedDate = SBUtils.emptyDateTime();
		FDescription = SBStrUtils.EmptyString;
		FETag = SBStrUtils.EmptyString;
		FExplicitlyTrashed = false;
		FIconLink = SBStrUtils.EmptyString;
		FID = SBStrUtils.EmptyString;
		FHidden = false;
		FKind = SBStrUtils.EmptyString;
		FLastModifyingUser = null;
		FLastModifyingUserName = SBStrUtils.EmptyString;
		FLastViewedByMeDate = SBUtils.emptyDateTime();
		FMimeType = SBStrUtils.EmptyString;
		FModifiedByMeDate = SBUtils.emptyDateTime();
		FModifiedDate = SBUtils.emptyDateTime();
		FOwnerNames = new String[0];
		system.fpc_initialize_array_unicodestring(FOwnerNames, 0);
		FOwners = new ArrayList();
		FParents = new String[0];
		system.fpc_initialize_array_unicodestring(FParents, 0);
		FPermissions = new TElGoogleDrivePermissions(this);
		FProperties = new TElGoogleDriveProperties(this);
		FRestricted = false;
		FSelfLink = SBStrUtils.EmptyString;
		FShared = false;
		FSharedWithMeDate = SBUtils.emptyDateTime();
		FStarred = false;
		FThumbnailLink = SBStrUtils.EmptyString;
		FTrashed = false;
		FUserPermission = null;
		FViewed = false;
		FWebContentLink = SBStrUtils.EmptyString;
		FWritersCanShare = false;
	}

	/**
	 * Releases the strings and arrays, frees each owned child object, then drops the storage
	 * reference before the base class runs. clearOwners must run before FOwners is freed, since it
	 * walks that list to free the users in it. After this, any method that calls getStorage
	 * throws.
	 */
	@Override
	public void Destroy() {
		String[] ss = new String[]{FAlternateLink};
		SBUtils.releaseString(ss);
		FAlternateLink = ss[0];
		ss = new String[]{FDescription};
		SBUtils.releaseString(ss);
		FDescription = ss[0];
		ss = new String[]{FETag};
		SBUtils.releaseString(ss);
		FETag = ss[0];
		ss = new String[]{FIconLink};
		SBUtils.releaseString(ss);
		FIconLink = ss[0];
		ss = new String[]{FID};
		SBUtils.releaseString(ss);
		FID = ss[0];
		ss = new String[]{FKind};
		SBUtils.releaseString(ss);
		FKind = ss[0];
		ss = new String[]{FLastModifyingUserName};
		SBUtils.releaseString(ss);
		FLastModifyingUserName = ss[0];
		ss = new String[]{FMimeType};
		SBUtils.releaseString(ss);
		FMimeType = ss[0];
		ss = new String[]{FSelfLink};
		SBUtils.releaseString(ss);
		FSelfLink = ss[0];
		ss = new String[]{FThumbnailLink};
		SBUtils.releaseString(ss);
		FThumbnailLink = ss[0];
		ss = new String[]{FWebContentLink};
		SBUtils.releaseString(ss);
		FWebContentLink = ss[0];
		String[][] arrs = new String[][]{FOwnerNames};
		SBUtils.releaseArray(arrs);
		FOwnerNames = arrs[0];
		arrs = new String[][]{FParents};
		SBUtils.releaseArray(arrs);
		FParents = arrs[0];
		Object[] os = new Object[]{FLastModifyingUser};
		SBUtils.freeAndNil(os);
		FLastModifyingUser = (TElGoogleDriveUser)os[0];
		os = new Object[]{FPermissions};
		SBUtils.freeAndNil(os);
		FPermissions = (TElGoogleDrivePermissions)os[0];
		os = new Object[]{FProperties};
		SBUtils.freeAndNil(os);
		FProperties = (TElGoogleDriveProperties)os[0];
		os = new Object[]{FUserPermission};
		SBUtils.freeAndNil(os);
		FUserPermission = (TElGoogleDrivePermission)os[0];
		os = new Object[]{FComments};
		SBUtils.freeAndNil(os);
		FComments = (TElGoogleDriveComments)os[0];
		clearOwners();
		os = new Object[]{FOwners};
		SBUtils.freeAndNil(os);
		FOwners = (ArrayList)os[0];
		FStorage = null;
		super.Destroy();
	}

	/**
	 * Base fields are copied first; the rest only when Source is also of this class. Strings and
	 * flags are copied by reference, dates and arrays through the clone helpers, permissions and
	 * properties are assigned into this object's existing collections, and the two child objects
	 * are cloned or, when the source has none, freed here.
	 */
	@Override
	public void assign(TElCustomDataStorageObject Source) {
		TElGoogleDriveDataStorageObject Obj = null;
		super.assign(Source);
		if (Source instanceof TElGoogleDriveDataStorageObject) {
			Obj = (TElGoogleDriveDataStorageObject)Source;
			FAlternateLink = Obj.FAlternateLink;
			FAppDataContents = Obj.FAppDataContents;
			FCreatedDate = SBUtils.dateTimeClone(Obj.FCreatedDate);
			FDescription = Obj.FDescription;
			FETag = Obj.FETag;
			FExplicitlyTrashed = Obj.FExplicitlyTrashed;
			FIconLink = Obj.FIconLink;
			FID = Obj.FID;
			FHidden = Obj.FHidden;
			FKind = Obj.FKind;
			FLastModifyingUserName = Obj.FLastModifyingUserName;
			FLastViewedByMeDate = SBUtils.dateTimeClone(Obj.FLastViewedByMeDate);
			FMimeType = Obj.FMimeType;
			FModifiedByMeDate = SBUtils.dateTimeClone(Obj.FModifiedByMeDate);
			FModifiedDate = SBUtils.dateTimeClone(Obj.FModifiedDate);
			FOwnerNames = SBUtils.cloneArray(Obj.FOwnerNames);
			FParents = SBUtils.cloneArray(Obj.FParents);
			FPermissions.assign(Obj.FPermissions);
			FProperties.assign(Obj.FProperties);
			FRestricted = Obj.FRestricted;
			FSelfLink = Obj.FSelfLink;
			FShared = Obj.FShared;
			FSharedWithMeDate = SBUtils.dateTimeClone(Obj.FSharedWithMeDate);
			FStarred = Obj.FStarred;
			FThumbnailLink = Obj.FThumbnailLink;
			FTrashed = Obj.FTrashed;
			FViewed = Obj.FViewed;
			FWebContentLink = Obj.FWebContentLink;
			FWritersCanShare = Obj.FWritersCanShare;
			if (Obj.FLastModifyingUser != null) {
				FLastModifyingUser = Obj.FLastModifyingUser.clone_2();
			}
			else {
				Object[] os = new Object[]{FLastModifyingUser};
				SBUtils.freeAndNil(os);
				FLastModifyingUser = (TElGoogleDriveUser)os[0];
			}
			if (Obj.FUserPermission != null) {
				FUserPermission = Obj.FUserPermission.clone_2();
			}
			else {
				Object[] os = new Object[]{FUserPermission};
				SBUtils.freeAndNil(os);
				FUserPermission = (TElGoogleDrivePermission)os[0];
			}
		}
	}

	/**
	 * Returns each field the constructor sets to its starting value, frees the last modifying user
	 * and user permission, and empties the collections in place, so the objects returned by
	 * getPermissions, getProperties and getComments stay the same instances.
	 */
	public void clear() {
		FAlternateLink = SBStrUtils.EmptyString;
		FAppDataContents = false;
		FCreatedDate = SBUtils.emptyDateTime();
		FDescription = SBStrUtils.EmptyString;
		FETag = SBStrUtils.EmptyString;
		FExplicitlyTrashed = false;
		FIconLink = SBStrUtils.EmptyString;
		FID = SBStrUtils.EmptyString;
		FHidden = false;
		FKind = SBStrUtils.EmptyString;
		FLastModifyingUserName = SBStrUtils.EmptyString;
		FLastViewedByMeDate = SBUtils.emptyDateTime();
		FMimeType = SBStrUtils.EmptyString;
		FModifiedByMeDate = SBUtils.emptyDateTime();
		FModifiedDate = SBUtils.emptyDateTime();
		super.FName = SBStrUtils.EmptyString;
		FOwnerNames = new String[0];
		system.fpc_initialize_array_unicodestring(FOwnerNames, 0);
		FParents = new String[0];
		system.fpc_initialize_array_unicodestring(FParents, 0);
		FRestricted = false;
		FSelfLink = SBStrUtils.EmptyString;
		FShared = false;
		FSharedWithMeDate = SBUtils.emptyDateTime();
		FStarred = false;
		FThumbnailLink = SBStrUtils.EmptyString;
		FTrashed = false;
		FViewed = false;
		FWebContentLink = SBStrUtils.EmptyString;
		FWritersCanShare = false;
		Object[] os = new Object[]{FLastModifyingUser};
		SBUtils.freeAndNil(os);
		FLastModifyingUser = (TElGoogleDriveUser)os[0];
		os = new Object[]{FUserPermission};
		SBUtils.freeAndNil(os);
		FUserPermission = (TElGoogleDrivePermission)os[0];
		FPermissions.clear();
		FProperties.clear();
		FComments.clear();
		clearOwners();
	}

	/**
	 * Delegates to the storage's copyObject and returns its result unchanged.
	 */
	public final TElGoogleDriveDataStorageObject copy(TElGoogleDriveFolder Destination) {
		TElGoogleDriveDataStorageObject result = null;
		result = getStorage().copyObject(this, Destination);
		return result;
	}

	/**
	 * Wraps this object in a one-element array because deleteObject takes an array of objects.
	 */
	public final void delete() {
		TElCustomDataStorageObject Obj = null;
		Obj = this;
		getStorage().deleteObject(new TElCustomDataStorageObject[]{Obj});
	}

	/**
	 * Stream is handed to getObjectThumbnail and that call's boolean result is passed back.
	 */
	public final boolean getThumbnail(TElStream Stream) {
		boolean result = false;
		result = getStorage().getObjectThumbnail(this, Stream);
		return result;
	}

	public final void move(TElGoogleDriveFolder Destination) {
		getStorage().moveObject(this, Destination);
	}

	public final void move(TElGoogleDriveFolder[] Destinations) {
		// work on a shallow copy of the caller's array
		TElGoogleDriveFolder[] folders = new TElGoogleDriveFolder[Destinations != null ? Destinations.length : 0];
		system.fpc_copy_shallow_array(Destinations, folders, -1, -1);
		Destinations = folders;
		// A null Destinations becomes an array of length 0, so the storage receives the copy and
		// never the caller's array.
		getStorage().moveObject(this, Destinations);
	}

	/**
	 * Sends the current ID and ETag with an empty string argument and this object to fileGet;
	 * UpdateViewedDate is forwarded unchanged.
	 */
	public final void refresh(boolean UpdateViewedDate) {
		getStorage().fileGet(FID, FETag, SBStrUtils.EmptyString, UpdateViewedDate, this);
	}

	/**
	 * Calls releaseObject through the base storage type TElCustomDataStorage.
	 */
	public final void release() {
		TElCustomDataStorageObject Obj = null;
		Obj = this;
		((TElCustomDataStorage)getStorage()).releaseObject(Obj);
	}

	public final void rename(String NewName) {
		getStorage().renameObject(this, NewName);
	}

	/**
	 * touch, trash and untrash each send the current ID and ETag, an empty string argument and
	 * this object to the matching storage call.
	 */
	public final void touch() {
		getStorage().fileTouch(FID, FETag, SBStrUtils.EmptyString, this);
	}

	public final void trash() {
		getStorage().fileTrash(FID, FETag, SBStrUtils.EmptyString, this);
	}

	public final void untrash() {
		getStorage().fileUntrash(FID, FETag, SBStrUtils.EmptyString, this);
	}

	public String getAlternateLink() {
		String result = "";
		result = FAlternateLink;
		return result;
	}

	public boolean getAppDataContents() {
		boolean result = false;
		result = FAppDataContents;
		return result;
	}

	public TElGoogleDriveComments getComments() {
		TElGoogleDriveComments result = null;
		result = FComments;
		return result;
	}

	public Date getCreatedDate() {
		Date result = null;
		result = FCreatedDate;
		return result;
	}

	public String getDescription() {
		String result = "";
		result = FDescription;
		return result;
	}

	public boolean getEditable() {
		boolean result = false;
		result = FEditable;
		return result;
	}

	public String getETag() {
		String result = "";
		result = FETag;
		return result;
	}

	public boolean getExplicitlyTrashed() {
		boolean result = false;
		result = FExplicitlyTrashed;
		return result;
	}

	public boolean getHidden() {
		boolean result = false;
		result = FHidden;
		return result;
	}

	public String getIconLink() {
		String result = "";
		result = FIconLink;
		return result;
	}

	public String getID() {
		String result = "";
		result = FID;
		return result;
	}

	public String getKind() {
		String result = "";
		result = FKind;
		return result;
	}

	public TElGoogleDriveUser getLastModifyingUser() {
		TElGoogleDriveUser result = null;
		result = FLastModifyingUser;
		return result;
	}

	public String getLastModifyingUserName() {
		String result = "";
		result = FLastModifyingUserName;
		return result;
	}

	public Date getLastViewedByMeDate() {
		Date result = null;
		result = FLastViewedByMeDate;
		return result;
	}

	public String getMimeType() {
		String result = "";
		result = FMimeType;
		return result;
	}

	public Date getModifiedByMeDate() {
		Date result = null;
		result = FModifiedByMeDate;
		return result;
	}

	public Date getModifiedDate() {
		Date result = null;
		result = FModifiedDate;
		return result;
	}

	/**
	 * Returns the stored array itself, not a copy, so writes to its elements change this object;
	 * the empty array built first is discarded.
	 */
	public String[] getOwnerNames() {
		String[] result = new String[0];
		system.fpc_initialize_array_unicodestring(result, 0);
		result = FOwnerNames;
		return result;
	}

	/**
	 * Returns the stored array itself, not a copy; the empty array built first is discarded.
	 */
	public String[] getParents() {
		String[] result = new String[0];
		system.fpc_initialize_array_unicodestring(result, 0);
		result = FParents;
		return result;
	}

	public TElGoogleDrivePermissions getPermissions() {
		TElGoogleDrivePermissions result = null;
		result = FPermissions;
		return result;
	}

	public TElGoogleDriveProperties getProperties() {
		TElGoogleDriveProperties result = null;
		result = FProperties;
		return result;
	}

	public boolean getRestricted() {
		boolean result = false;
		result = FRestricted;
		return result;
	}

	public String getSelfLink() {
		String result = "";
		result = FSelfLink;
		return result;
	}

	public boolean getShared() {
		boolean result = false;
		result = FShared;
		return result;
	}

	public Date getSharedWithMeDate() {
		Date result = null;
		result = FSharedWithMeDate;
		return result;
	}

	public boolean getStarred() {
		boolean result = false;
		result = FStarred;
		return result;
	}

	public String getThumbnailLink() {
		String result = "";
		result = FThumbnailLink;
		return result;
	}

	public boolean getTrashed() {
		boolean result = false;
		result = FTrashed;
		return result;
	}

	public boolean getViewed() {
		boolean result = false;
		result = FViewed;
		return result;
	}

	public String getWebContentLink() {
		String result = "";
		result = FWebContentLink;
		return result;
	}

	public boolean getWritersCanShare() {
		boolean result = false;
		result = FWritersCanShare;
		return result;
	}

	/**
	 * Runs only the base constructor: no field of this class is set, so the collections and the
	 * storage reference are null and getStorage throws.
	 */
	public TElGoogleDriveDataStorageObject() {
		super();
	}

	/**
	 * Ignores c and always builds this class with AStorage.
	 */
	public static TElGoogleDriveDataStorageObject create__fpcvirtualclassmethod__(Class<? extends TElGoogleDriveDataStorageObject> c, TElGoogleDriveDataStorage AStorage) {
		TElGoogleDriveDataStorageObject result = null;
		result = new TElGoogleDriveDataStorageObject(AStorage);
		return result;
	}

	/** creates an object of a specific class TElGoogleDriveDataStorageObject or inherited. 
	 * Can be used for creating objects of classes unknown at compile-time.
	 */
	public static TElGoogleDriveDataStorageObject create(Class<? extends TElGoogleDriveDataStorageObject> c, TElGoogleDriveDataStorage AStorage) {
		// pv is filled by deep copy from a proc var bound, on c, to the method named
		// create__fpcvirtualclassmethod__ taking a Class and a storage; invoke then passes
		// AStorage and casts the result.
		VirtualCreateProcVar pv = new VirtualCreateProcVar();
		new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElGoogleDriveDataStorage.class}).fpcDeepCopy(pv);
		TElGoogleDriveDataStorageObject result = pv.invoke(AStorage);
		return result;
	}

	/**
	 * Fixes the base proc var to one call shape: invoke passes AStorage as the only argument to
	 * invokeObjectFunc and casts the returned object to this class.
	 */
	private static final class VirtualCreateProcVar extends FpcBaseProcVarType {

		public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProcVar(TMethod meth) {
			super(meth);
		}

		public VirtualCreateProcVar() {
			super();
		}
		public final TElGoogleDriveDataStorageObject invoke(TElGoogleDriveDataStorage AStorage) {
			TElGoogleDriveDataStorageObject result = null;
			result = (TElGoogleDriveDataStorageObject)invokeObjectFunc(new Object[]{AStorage});
			return result;
		}

	}

}
