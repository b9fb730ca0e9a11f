/*
 * Carries the options of one create request: name, description, MIME type, parent identifiers, a
 * fields selector and six flags, plus an FObj slot for a storage object. The values enter through
 * the constructor and are read back through getters; FObj has no accessor in this class. Destroy
 * releases the four strings and the parent array, frees FObj and then calls the base Destroy, so
 * FObj belongs to this object for its lifetime.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

/**
 * Holds the settings for a create request. FObj starts null in the constructor and is freed in
 * Destroy.
 */
class TElGoogleDriveCreateParams extends TSBBaseObject{
protected String FDescription;
protected String FFields;
protected boolean FHidden;
/**
 * Stored as given, with no check that it is a valid MIME type.
 */
protected String FMimeType;
protected String FName;
/**
 * Owned by these parameters: Destroy frees whatever it holds, so an object placed here must not be
 * freed elsewhere too.
 */
protected TElGoogleDriveDataStorageObject FObj;
/**
 * Comes from SBUtils.cloneArray in the constructor and stays null when the no-argument constructor
 * is used.
 */
protected String[] FParents;
protected boolean FPinned;
protected boolean FRestricted;
protected boolean FStarred;
protected boolean FTrashed;
protected boolean FViewed;

public String getDescription(){
    String result = "";
    result = FDescription;
    return result;
}

public String getFields(){
    String result = "";
    result = FFields;
    return result;
}

public boolean getHidden(){
    boolean result = false;
    result = FHidden;
    return result;
}

public String getMimeType(){
    String result = "";
    result = FMimeType;
    return result;
}

public String getName(){
    String result = "";
    result = FName;
    return result;
}

/**
 * Returns the stored array itself, not a copy of it.
 */
public String[] getParents(){
    // The empty array is overwritten at once, so after the no-argument constructor this returns
    // null.
    String[] result = new String[0];
    result = FParents;
    return result;
}

public boolean getPinned(){
    boolean result = false;
    result = FPinned;
    return result;
}

public boolean getRestricted(){
    boolean result = false;
    result = FRestricted;
    return result;
}

public boolean getStarred(){
    boolean result = false;
    result = FStarred;
    return result;
}

public boolean getTrashed(){
    boolean result = false;
    result = FTrashed;
    return result;
}

public boolean getViewed(){
    boolean result = false;
    result = FViewed;
    return result;
}

/**
 * Parents go through SBUtils.cloneArray. FObj always starts null.
 */
public TElGoogleDriveCreateParams(String AName, String ADescription, String AMimeType, boolean AHidden, boolean ARestricted, boolean AStarred, boolean ATrashed, boolean AViewed, String[] AParents, boolean APinned, String AFields){
    FDescription = ADescription;
    FFields = AFields;
    FHidden = AHidden;
    FMimeType = AMimeType;
    FName = AName;
    // Set explicitly so that Destroy, which always frees FObj, sees null when no object was ever
    // placed here.
    FObj = null;
    FParents = SBUtils.cloneArray(AParents);
    FPinned = APinned;
    FRestricted = ARestricted;
    FStarred = AStarred;
    FTrashed = ATrashed;
    FViewed = AViewed;
}

/**
 * Leaves every string, FObj and FParents null and every flag false.
 */
public TElGoogleDriveCreateParams() {}

@Override
public void Destroy(){
	String[] descHolder = new String[1];
	system.fpc_initialize_array_unicodestring(descHolder, 0);
	descHolder[0] = FDescription;
	SBUtils.releaseString(descHolder);
	FDescription = descHolder[0];

	String[] fieldsHolder = new String[1];
	system.fpc_initialize_array_unicodestring(fieldsHolder, 0);
	fieldsHolder[0] = FFields;
	SBUtils.releaseString(fieldsHolder);
	FFields = fieldsHolder[0];

	// The MIME type is the one string this class has beyond the copy parameters; it is released
	// the same way as the others.
	String[] mimeHolder = new String[1];
	system.fpc_initialize_array_unicodestring(mimeHolder, 0);
	mimeHolder[0] = FMimeType;
	SBUtils.releaseString(mimeHolder);
	FMimeType = mimeHolder[0];

	String[] nameHolder = new String[1];
	system.fpc_initialize_array_unicodestring(nameHolder, 0);
	nameHolder[0] = FName;
	SBUtils.releaseString(nameHolder);
	FName = nameHolder[0];

	// Parents need a String[][] holder for releaseArray, initialized as a dynamic array rather
	// than a string.
	String[][] parentsHolder = new String[1][];
	system.fpc_initialize_array_dynarr(parentsHolder, 0);
	parentsHolder[0] = FParents;
	SBUtils.releaseArray(parentsHolder);
	FParents = parentsHolder[0];
	
	// FObj is freed here, so whatever object it holds belongs to these parameters.
	Object[] objectHolder = new Object[1];
	// The holder lets freeAndNil work on the slot; FObj then takes whatever value freeAndNil
	// leaves there.
	objectHolder[0] = FObj;
	SBUtils.freeAndNil(objectHolder);
	FObj = (TElGoogleDriveDataStorageObject)objectHolder[0];
    // The base Destroy runs only after FObj and all fields here are released.
    super.Destroy();
}
}
