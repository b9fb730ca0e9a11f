/*
 * Holds one Google Drive custom property (key, value, visibility, entity tag) of a storage object,
 * filled from a drive#property JSON by load. setValue, delete and refresh send requests for the
 * owner through getStorage, passing key, visibility and etag. delete also takes the item out of
 * the owner's property collection and drops the owner, so later server calls on it throw the
 * storage-not-found error.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.ArrayList;

public class TElGoogleDriveProperty extends TSBBaseObject {
  protected String FETag;
  protected String FKey;
  protected TElGoogleDriveDataStorageObject FOwner;
  protected String FValue;
  /**
   * Defaults to gdpvPrivate in the constructor and in clear.
   */
  protected TSBGoogleDrivePropertyVisibility FVisibility;
protected final void assign(TElGoogleDriveProperty Source)
  {
    
    FETag = Source.FETag;
    FKey = Source.FKey;
    FValue = Source.FValue;
    FVisibility = Source.FVisibility;
  }
protected final void clear()
  {
    
    FETag = SBStrUtils.EmptyString;
    FKey = SBStrUtils.EmptyString;
    FValue = SBStrUtils.EmptyString;
    FVisibility = TSBGoogleDrivePropertyVisibility.gdpvPrivate;
  }
  protected final TElGoogleDriveDataStorage getStorage(){
    TElGoogleDriveDataStorage result;
    
    result = null;
    if (FOwner != null)
      result = FOwner.getStorage();
    else
      throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND,"Google Drive data storage not found");
    return result;
  }
  /**
   * Fills fields from a drive#property JSON; an empty kind passes, any other kind throws. With
   * Update false, clear runs first, so missing etag, value or visibility fall back to empty
   * strings and private; with Update true, current values are kept as fallbacks.
   */
  protected final void load(TElJsonObject Data, boolean Update)
  {
    
    String kind;
    
    kind = "";
    if (!Update)
      clear();
    kind = Data.getStringValue("kind",SBStrUtils.EmptyString);
    if (!SBStrUtils.stringIsEmpty(kind) && !SBStrUtils.stringEquals(kind,"drive#property",true))
      throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND,"Unexpected object kind: \"%s\"; expected: \"%s\"",kind, "drive#property");
    FETag = Data.getStringValue("etag",FETag);
    // Unlike the other fields, the key has no fallback and is always overwritten from the JSON.
    FKey = Data.getStringValue("key");
    FVisibility = SBGoogleDriveDataStorage.strToVisibilityDef(Data.getStringValue("visibility"),FVisibility);
    FValue = Data.getStringValue("value",FValue);
  }
  public final void setValue(String Value)
  {
    
    // The local FValue is not set here; this object is passed to propertySet along with the
    // current etag.
    getStorage().propertySet(FOwner.getID(), FKey, FVisibility, Value, FETag, "etag,key,kind,value,visibility", this);
  }
  public TElGoogleDriveProperty(TElGoogleDriveDataStorageObject AOwner)
  {
    
    FOwner = AOwner;
    FETag = SBStrUtils.EmptyString;
    FKey = SBStrUtils.EmptyString;
    FValue = SBStrUtils.EmptyString;
    FVisibility = TSBGoogleDrivePropertyVisibility.gdpvPrivate;
  }
  public final TElGoogleDriveProperty clone_2(){
    TElGoogleDriveProperty result;
    
    result = null;
    result = new TElGoogleDriveProperty(FOwner);
    result.assign(this);
    return result;
  }
  public final void delete(){
    
    getStorage().propertyDelete(FOwner.getID(), FKey, FVisibility, FETag);
    ((ArrayList) FOwner.FProperties.FList).remove(this);
    // With no owner, getStorage throws on any later setValue, refresh or delete.
    FOwner = null;
  }
  public final void refresh(){
    
    getStorage().propertyGet(FOwner.getID(), FKey, FVisibility, FETag, "etag,key,kind,value,visibility", true, this);
  }
  public String getETag(){
    String result;
    
    result = "";
    result = FETag;
    return result;
  }
  public String getKey(){
    String result;
    
    result = "";
    result = FKey;
    return result;
  }
  public String getValue(){
    String result;
    
    result = "";
    result = FValue;
    return result;
  }
  public TSBGoogleDrivePropertyVisibility getVisibility(){
    TSBGoogleDrivePropertyVisibility result;
    
    result = TSBGoogleDrivePropertyVisibility.gdpvPrivate;
    result = FVisibility;
    return result;
  }

  public TElGoogleDriveProperty() {}


}
