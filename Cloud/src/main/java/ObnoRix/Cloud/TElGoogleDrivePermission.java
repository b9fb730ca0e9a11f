/*
 * Models one sharing permission on a Google Drive object. load fills its scope, role, extra roles
 * and identifying strings from a drive#permission JSON object. The setters and actions do not
 * change fields locally: setCommenter, setRole, transferOwnership, refresh and delete go through
 * the storage reached from the owning object, passing this permission along. FOwner is state that
 * all of those calls depend on. delete clears it, and after that getStorage throws, so the remote
 * operations fail.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.ArrayList;

import org.freepascal.rtl.system;

public class TElGoogleDrivePermission extends TSBBaseObject
{
  /**
   * Owning object; it supplies the file ID and the storage for every remote call, and delete sets
   * it to null.
   */
  protected TElGoogleDriveDataStorageObject FOwner;
  protected TSBGoogleDrivePermissionScope FScope;
  /**
   * Extra role names alongside FRole; getCommenter searches this array for commenter.
   */
  protected String[] FAdditionalRoles;
  protected String FAuthKey;
  protected String FETag;
  protected String FID;
  protected String FName;
  protected String FPhotoLink;
  protected TSBGoogleDriveUserRole FRole;
  protected String FValue;
  protected boolean FWithLink;
  
  /**
   * Copies every field except FOwner, so the target keeps its own owner; FAdditionalRoles goes
   * through SBUtils.cloneArray.
   */
  protected final void assign(TElGoogleDrivePermission Source)
  {
    this.FScope = Source.FScope;
    this.FAdditionalRoles = SBUtils.cloneArray(Source.FAdditionalRoles);
    this.FAuthKey = Source.FAuthKey;
    this.FETag = Source.FETag;
    this.FID = Source.FID;
    this.FName = Source.FName;
    this.FPhotoLink = Source.FPhotoLink;
    this.FRole = Source.FRole;
    this.FValue = Source.FValue;
    this.FWithLink = Source.FWithLink;
  }

  /**
   * Resets everything to the owner constructor's defaults: empty strings, reader role, user scope,
   * no link flag and an empty role array. FOwner is left untouched.
   */
  protected final void clear()
  {
    this.FAuthKey = SBStrUtils.EmptyString;
    this.FETag = SBStrUtils.EmptyString;
    this.FID = SBStrUtils.EmptyString;
    this.FName = SBStrUtils.EmptyString;
    this.FPhotoLink = SBStrUtils.EmptyString;
    this.FRole = TSBGoogleDriveUserRole.gdurReader;
    this.FScope = TSBGoogleDrivePermissionScope.gdpsUser;
    this.FValue = SBStrUtils.EmptyString;
    this.FWithLink = false;
    String[] _roles = new String[0];
    system.fpc_initialize_array_unicodestring(_roles, 0);
    this.FAdditionalRoles = _roles;
  }

  /**
   * Never returns null: without an owner it throws EElGoogleDriveDataStorageError with the
   * storage-not-found code.
   */
  protected final TElGoogleDriveDataStorage getStorage()
  {
    TElGoogleDriveDataStorage result = null;
    result = null;
    if (FOwner != null)
    {
      result = FOwner.getStorage();
    }
    else
    {
      throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Google Drive data storage not found");
    }
    return result;
  }

  /**
   * With Update=false all fields are reset first, so missing keys yield defaults. With Update=true
   * missing keys keep their current values, except etag, which becomes empty when absent.
   */
  protected final void load(TElJsonObject Data, boolean Update)
  {
    String S;
    S = "";
    if (!Update)
    {
      clear();
    }
    S = Data.getStringValue("kind", SBStrUtils.EmptyString);
    // An empty or missing kind is accepted. Any value other than drive#permission raises
    // EElGoogleDriveDataStorageError with the invalid-kind code.
    if (!SBStrUtils.stringIsEmpty(S) && !SBStrUtils.stringEquals(S, "drive#permission", true))
    {
      throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object kind: \"%s\"; expected: \"%s\"",
        S,
        "drive#permission");
    }
    FETag = Data.getStringValue("etag", SBStrUtils.EmptyString);
    FID = Data.getStringValue("id", FID);
    FName = Data.getStringValue("name", FName);
    FAuthKey = Data.getStringValue("authKey", FAuthKey);
    FWithLink = Data.getBooleanValue("withLink", FWithLink);
    FPhotoLink = Data.getStringValue("photoLink", FPhotoLink);
    FValue = Data.getStringValue("value", FValue);
    // The current scope and role are passed to the converters as their second argument alongside
    // the JSON strings.
    FScope = SBGoogleDriveDataStorage.strToAccountTypeDef(Data.getStringValue("type", SBStrUtils.EmptyString), FScope);
    FRole = SBGoogleDriveDataStorage.strToUserRoleDef(Data.getStringValue("role", SBStrUtils.EmptyString), FRole);
    // additionalRoles is replaced only when the array is present; otherwise the previous roles
    // stay.
    loadAdditionalRoles(Data.getArrayIfExists("additionalRoles"));
  }

  protected final void loadAdditionalRoles(TElJsonArray Data)
  {
    // Releases the old array through SBUtils.releaseArray before replacing it with the converted
    // JSON strings. A null array leaves FAdditionalRoles as it was.
    if (Data != null)
    {
      String[][] _roles = new String[1][];
      system.fpc_initialize_array_dynarr(_roles, 0);
      _roles[0] = this.FAdditionalRoles;
      SBUtils.releaseArray(_roles);
      this.FAdditionalRoles = _roles[0];
      FAdditionalRoles = SBGoogleDriveDataStorage.jsonArrayToStringArray(Data);
    }
  }

  /**
   * Scans FAdditionalRoles for an entry equal to commenter and returns true on the first hit. A
   * null or empty array skips the loop, because 0 <= -1 fails, and the method returns false.
   */
  public final boolean getCommenter()
  {
    boolean result = false;
    int j = 0;
    int count = 0;
    result = true;
    count = (this.FAdditionalRoles != null)?this.FAdditionalRoles.length:0;
    if (0 <= count - 1)
    do
    {
      if (SBStrUtils.stringEquals(FAdditionalRoles[j], "commenter", true))
      {
        return result;
      }
    }
    while(!(j++ >= count - 1));
    result = false;
    return result;
  }

  /**
   * Sends FRole unchanged together with an additional-role list that is empty for false or holds
   * exactly commenter for true; no field is changed here before the call.
   */
  public final void setCommenter(boolean Value)
  {
    String[] Roles = new String[0];
    system.fpc_initialize_array_unicodestring(Roles, 0);
    if (!Value)
    {
      String[] _roles = new String[0];
      system.fpc_initialize_array_unicodestring(_roles, 0);
      Roles = _roles;
    }
    else
    {
      String[] _roles = new String[1];
      system.fpc_initialize_array_unicodestring(_roles, 0);
      // Grows the empty Roles array to length one so that index 0 can hold commenter.
      Roles = (String[])system.fpc_setlength_dynarr_generic(Roles, _roles, false, true);
      Roles[0] = "commenter";
    }
    getStorage().permissionSet(FOwner.getID(), FID, FETag, FRole, Roles, false, true, false, SBStrUtils.EmptyString, this);
  }

  /**
   * Returns without any call when the ordinals already match, so setting an owner-less permission
   * to its current role does not throw.
   */
  public final void setRole(TSBGoogleDriveUserRole Value)
  {
    String[] Empty = new String[0];
    system.fpc_initialize_array_unicodestring(Empty, 0);
    String[] _empty = new String[0];
    system.fpc_initialize_array_unicodestring(_empty, 0);
    Empty = _empty;
    if (Value.fpcOrdinal() != FRole.fpcOrdinal())
    {
      getStorage().permissionSet(FOwner.getID(), FID, FETag, Value, Empty, true, false, false, SBStrUtils.EmptyString, this);
    }
  }

  /**
   * The owner may be null. Getters and load still work, but every call that needs getStorage
   * throws.
   */
  public TElGoogleDrivePermission(final TElGoogleDriveDataStorageObject AOwner)
  {
    super();
    FOwner = AOwner;
    FAuthKey = SBStrUtils.EmptyString;
    FETag = SBStrUtils.EmptyString;
    FID = SBStrUtils.EmptyString;
    FName = SBStrUtils.EmptyString;
    FPhotoLink = SBStrUtils.EmptyString;
    FRole = TSBGoogleDriveUserRole.gdurReader;
    FScope = TSBGoogleDrivePermissionScope.gdpsUser;
    FValue = SBStrUtils.EmptyString;
    FWithLink = false;
    String[] _roles = new String[0];
    system.fpc_initialize_array_unicodestring(_roles, 0);
    FAdditionalRoles = _roles;
  }

  /**
   * Each string field and the role array pass through the SBUtils release helpers in one-element
   * arrays, and the returned references are stored back before the parent teardown.
   */
  public void Destroy()
  {
    String[] _AuthKey = new String[1];
    system.fpc_initialize_array_unicodestring(_AuthKey, 0);
    _AuthKey[0] = this.FAuthKey;
    SBUtils.releaseString(_AuthKey);
    this.FAuthKey = _AuthKey[0];
    String[] _ETag = new String[1];
    system.fpc_initialize_array_unicodestring(_ETag, 0);
    _ETag[0] = this.FETag;
    SBUtils.releaseString(_ETag);
    this.FETag = _ETag[0];
    String[] _ID = new String[1];
    system.fpc_initialize_array_unicodestring(_ID, 0);
    _ID[0] = this.FID;
    SBUtils.releaseString(_ID);
    this.FID = _ID[0];
    String[] _Name = new String[1];
    system.fpc_initialize_array_unicodestring(_Name, 0);
    _Name[0] = this.FName;
    SBUtils.releaseString(_Name);
    this.FName = _Name[0];
    String[] _PhotoLink = new String[1];
    system.fpc_initialize_array_unicodestring(_PhotoLink, 0);
    _PhotoLink[0] = this.FPhotoLink;
    SBUtils.releaseString(_PhotoLink);
    this.FPhotoLink = _PhotoLink[0];
    String[] _Value = new String[1];
    system.fpc_initialize_array_unicodestring(_Value, 0);
    _Value[0] = this.FValue;
    SBUtils.releaseString(_Value);
    this.FValue = _Value[0];
    String[][] _AdditionalRoles = new String[1][];
    system.fpc_initialize_array_dynarr(_AdditionalRoles, 0);
    _AdditionalRoles[0] = this.FAdditionalRoles;
    SBUtils.releaseArray(_AdditionalRoles);
    this.FAdditionalRoles = _AdditionalRoles[0];
    super.Destroy();
  }

  /**
   * The clone shares FOwner with this permission, because assign skips the owner.
   */
  public final TElGoogleDrivePermission clone_2()
  {
    TElGoogleDrivePermission result;
    result = new TElGoogleDrivePermission(FOwner);
    result.assign(this);
    return result;
  }

  /**
   * Order matters: the remote delete needs FOwner for the file ID, then the permission leaves the
   * owner's list, and only after that is FOwner cleared. Any later remote call throws from
   * getStorage.
   */
  public final void delete()
  {
    getStorage().permissionDelete(FOwner.getID(), FID, FETag);
    ((ArrayList)FOwner.getPermissions().FList).remove(this);
    FOwner = null;
  }

  public final void refresh()
  {
    // The field list names every key load reads, plus domain and emailAddress, which load does not
    // read.
    getStorage().permissionGet(FOwner.getID(), FID, FETag, "additionalRoles,authKey,domain,emailAddress,etag,id,kind,name,photoLink,role,type,value,withLink", this);
  }

  /**
   * Requests the owner role with no additional roles. It differs from setRole in that the third
   * flag is true and the call runs even when the role is already owner.
   */
  public final void transferOwnership()
  {
    String[] Empty = new String[0];
    system.fpc_initialize_array_unicodestring(Empty, 0);
    String[] _empty = new String[0];
    system.fpc_initialize_array_unicodestring(_empty, 0);
    Empty = _empty;
    getStorage().permissionSet(FOwner.getID(), FID, FETag, TSBGoogleDriveUserRole.gdurOwner, Empty, true, false, true, SBStrUtils.EmptyString, this);
  }

  public String getAuthKey()
  {
    String result = "";
    result = FAuthKey;
    return result;
  }

  public String getETag()
  {
    String result = "";
    result = FETag;
    return result;
  }

  public String getID()
  {
    String result = "";
    result = FID;
    return result;
  }

  public String getName()
  {
    String result = "";
    result = FName;
    return result;
  }

  public TElGoogleDriveDataStorageObject getOwner()
  {
    TElGoogleDriveDataStorageObject result = null;
    result = FOwner;
    return result;
  }

  public String getPhotoLink()
  {
    String result = "";
    result = FPhotoLink;
    return result;
  }

  public TSBGoogleDriveUserRole getRole()
  {
    TSBGoogleDriveUserRole result = TSBGoogleDriveUserRole.gdurReader;
    result = FRole;
    return result;
  }

  public TSBGoogleDrivePermissionScope getScope()
  {
    TSBGoogleDrivePermissionScope result = TSBGoogleDrivePermissionScope.gdpsUser;
    result = FScope;
    return result;
  }

  public String getValue()
  {
    String result = "";
    result = FValue;
    return result;
  }

  public boolean getWithLink()
  {
    boolean result = false;
    result = FWithLink;
    return result;
  }

  /**
   * Leaves every field at its Java default, so strings, roles, scope and owner are null, unlike
   * the owner constructor.
   */
  public TElGoogleDrivePermission()
  {
    super();
  }
  
}
