/*
 * Represents one Box user account: it is filled from the service's JSON by load and can push
 * changes back through the shared data storage. Every setter sends a single-field JSON envelope to
 * storage.userUpdate straight away. Between beginUpdate and endUpdate, the setters instead collect
 * their keys in FUpdate, and endUpdate sends them in one call. clear, refresh, delete,
 * removeFromEnterprise and requestPasswordReset all go through the storage from getStorage, which
 * throws once the storage is detached.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElJsonValue;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;

import java.util.Date;

public class TElBoxUser extends TElBoxUserInfo {
  protected String FAddress;
  protected String FAvatarURL;
  protected boolean FCanSeeManagedUsers;
  protected Date FCreatedAt;
  /**
   * Owned by this user: created with this as owner in the constructor, emptied by clear and
   * released in Destroy.
   */
  protected TElBoxUserEmailAliases FEmailAliases;
  /**
   * Null when the last full load had no "enterprise" object. Created lazily by load and released
   * by clear and Destroy.
   */
  protected TElBoxEnterprise FEnterprise;
  protected boolean FIsExemptFromDeviceLimits;
  protected boolean FIsExemptFromLoginVerification;
  protected boolean FIsSyncEnabled;
  protected String FJobTitle;
  protected String FLanguage;
  protected long FMaxUploadSize;
  protected TElBoxGroupMemberships FMemberships;
  protected Date FModifiedAt;
  protected String FPhone;
  protected TSBBoxUserRole FRole;
  protected long FSpaceAmount;
  protected long FSpaceUsed;
  protected TSBBoxUserStatus FStatus;
  /**
   * The storage is not owned: Destroy and delete only drop the reference and never free it.
   */
  protected TElBoxDataStorage FStorage;
  /**
   * Pending batch of changes. It is non-null only between beginUpdate and endUpdate, and while it
   * exists the setters write into it instead of calling the service.
   */
  protected TElJsonObject FUpdate;
  
  /**
   * Resets every cached property to its empty value and releases both the enterprise object and
   * any pending batch, so a batch opened with beginUpdate is discarded without being sent.
   */
  protected void clear() {
    FAddress = SBStrUtils.EmptyString;
    FAvatarURL = SBStrUtils.EmptyString;
    FCanSeeManagedUsers = false;
    // Dates use the library's empty date-time rather than null, so getters never return a null
    // date after clear.
    FCreatedAt = SBUtils.emptyDateTime();
    FIsExemptFromDeviceLimits = false;
    FIsExemptFromLoginVerification = false;
    FIsSyncEnabled = false;
    FJobTitle = SBStrUtils.EmptyString;
    FLanguage = SBStrUtils.EmptyString;
    FMaxUploadSize = 0L;
    FModifiedAt = SBUtils.emptyDateTime();
    FPhone = SBStrUtils.EmptyString;
    FRole = TSBBoxUserRole.burUnknown;
    FSpaceAmount = 0L;
    FSpaceUsed = 0L;
    FStatus = TSBBoxUserStatus.busUnknown;
    FEmailAliases.clear();
    FMemberships.clear();
    Object []pb = new Object[1];
    pb[0] = FEnterprise;
    SBUtils.freeAndNil(pb);
    FEnterprise = (TElBoxEnterprise) pb[0];
    pb[0] = FUpdate;
    SBUtils.freeAndNil(pb);
    FUpdate = (TElJsonObject) pb[0];
    // The base class is cleared last, which also resets the inherited ID, name and login.
    super.clear();
    
  }
  
  // --------------------------------------------------------------------------
  
  protected final TElBoxDataStorage getStorage(){
    // Guard used before every service call: it returns the attached storage or throws
    // EElBoxDataStorageError, for example after delete has set FStorage to null.
    TElBoxDataStorage result = null;
    if (FStorage != null) {
      result = FStorage;
      return result;
    } else {
      throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Box data storage not found");
    }
  }
  
  // --------------------------------------------------------------------------
  
  // - Protected methods
  protected void load(TElJsonObject Data, boolean Update) {
    String S = "";
    TElJsonObject Obj = null;
    // With Update false, everything is cleared first, so keys missing from Data end up empty. With
    // Update true, the current values serve as defaults and only keys present in Data change.
    if (!Update) clear();
    if (Data != null) {
      S = Data.getStringValue("type", SBStrUtils.EmptyString);
      // Rejects any JSON whose "type" is not exactly "user", including a missing type, which reads
      // as the empty string.
      if (!SBStrUtils.stringEquals(S, "user")) throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object type: \"%s\"; expected: \"%s\"", S, "user");
      String []psref = new String[1];
      psref[0] = S;
      SBUtils.releaseString(psref);
      S = psref[0];
      // ID is read with no default, unlike the other fields, so it is always replaced from Data.
      FID = Data.getStringValue("id");
      FName = Data.getStringValue("name", FName);
      FLogin = Data.getStringValue("login", FLogin);
      S = Data.getStringValue("created_at", SBStrUtils.EmptyString);
      // Dates are parsed only when the key is present and non-empty, so a partial update keeps the
      // earlier timestamp.
      if (!SBStrUtils.stringIsEmpty(S)) {
        FCreatedAt = SBBoxDataStorage.parseBoxDateTime(S);
        String [] pS = new String[1];
        pS[0] = S;
        SBUtils.releaseString(pS);
        S = pS[0];
      }
      S = Data.getStringValue("modified_at", SBStrUtils.EmptyString);
      if (!SBStrUtils.stringIsEmpty(S)) {
        FModifiedAt = SBBoxDataStorage.parseBoxDateTime(S);
        String []pS = new String[1];
        pS[0] = S;
        SBUtils.releaseString(pS);
        S = pS[0];
      }
      FLanguage = Data.getStringValue("language", FLanguage);
      FSpaceAmount = Data.getIntegerValue("space_amount", FSpaceAmount);
      FSpaceUsed = Data.getIntegerValue("space_used", FSpaceUsed);
      FMaxUploadSize = Data.getIntegerValue("max_upload_size", FMaxUploadSize);
      // Status and role fall back to unknown rather than to their current values, so even on an
      // update a response without "status" or "role" resets them.
      FStatus = SBBoxDataStorage.strToUserStatusDef(Data.getStringValue("status", SBStrUtils.EmptyString), TSBBoxUserStatus.busUnknown);
      FJobTitle = Data.getStringValue("job_title", FJobTitle);
      FPhone = Data.getStringValue("phone", FPhone);
      FAddress = Data.getStringValue("address", FAddress);
      FAvatarURL = Data.getStringValue("avatar_url", FAvatarURL);
      FRole = SBBoxDataStorage.strToUserRoleDef(Data.getStringValue("role", SBStrUtils.EmptyString), TSBBoxUserRole.burUnknown);
      FCanSeeManagedUsers = Data.getBooleanValue("can_see_managed_users", FCanSeeManagedUsers);
      FIsSyncEnabled = Data.getBooleanValue("is_sync_enabled", FIsSyncEnabled);
      FIsExemptFromDeviceLimits = Data.getBooleanValue("is_exempt_from_device_limits", FIsExemptFromDeviceLimits);
      FIsExemptFromLoginVerification = Data.getBooleanValue("is_exempt_from_login_verification", FIsExemptFromLoginVerification);
      // Three cases for the enterprise: if the key is present, the object is created if needed and
      // loaded; if it is absent on a full load, the object is released; if it is absent on an
      // update, the existing object is kept.
      Obj = Data.getObjectIfExists("enterprise");
      if (Obj != null) {
        
        if (FEnterprise == null) FEnterprise = new TElBoxEnterprise();
        FEnterprise.load(Obj);
      } else if (!Update) {
        Object[] freeanilstock = new Object[1];
        freeanilstock[0] = FEnterprise;
        SBUtils.freeAndNil(freeanilstock);
        FEnterprise = (TElBoxEnterprise)freeanilstock [0];
      }
    }
  }
  
  // - Properties Setters
  public final void setAddress(String Value){
    // The setter does not assign FAddress itself. The cached value changes only through what
    // userUpdate does with this user, or through a later refresh. The same holds for every setter
    // below.
    TElJsonObject Envelope = null;
    // With no batch open, a throwaway envelope like {"address": Value} is sent at once. The
    // finally block releases the envelope even when the service call throws.
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setStringValue("address", Value);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object [] freeobjs = new Object[1];
        freeobjs[0] = Envelope;
        SBUtils.freeAndNil(freeobjs);
        Envelope = (TElJsonObject) freeobjs[0];
      }
    } else
      FUpdate.setStringValue("address", Value);
  }
  
  /**
   * Same immediate-or-batched pattern as setAddress, with a boolean JSON value.
   */
  public final void setCanSeeManagedUsers(boolean Value){
    TElJsonObject Envelope = null;
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setBooleanValue("can_see_managed_users", Value);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object [] freeobjs = new Object[1];
        freeobjs[0] = Envelope;
        SBUtils.freeAndNil(freeobjs);
        Envelope = (TElJsonObject) freeobjs[0];
      }
    } else
      FUpdate.setBooleanValue("can_see_managed_users", Value);
  }
  
  public final void setIsExemptFromDeviceLimits(boolean Value){
    TElJsonObject Envelope = null;
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setBooleanValue("is_exempt_from_device_limits", Value);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object [] freeobjs = new Object[1];
        freeobjs[0] = Envelope;
        SBUtils.freeAndNil(freeobjs);
        Envelope = (TElJsonObject) freeobjs[0];
      }
    } else
      FUpdate.setBooleanValue("is_exempt_from_device_limits", Value);
  }
  
  public final void setIsExemptFromLoginVerification(boolean Value){
    TElJsonObject Envelope = null;
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setBooleanValue("is_exempt_from_login_verification", Value);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object [] freeobjs = new Object[1];
        freeobjs[0] = Envelope;
        SBUtils.freeAndNil(freeobjs);
        Envelope = (TElJsonObject) freeobjs[0];
      }
    } else
      FUpdate.setBooleanValue("is_exempt_from_login_verification", Value);
  }
  
  public final void setIsSyncEnabled(boolean Value){
    TElJsonObject Envelope = null;
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setBooleanValue("is_sync_enabled", Value);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object []pb = new Object[1];
        pb[0] = Envelope;
        SBUtils.freeAndNil(pb);
        Envelope = (TElJsonObject) pb[0];
      }
    } else
      FUpdate.setBooleanValue("is_sync_enabled", Value);
  }
  
  /**
   * Same pattern as setAddress, for the "job_title" key.
   */
  public final void setJobTitle(String Value){
    TElJsonObject Envelope = null;
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setStringValue("job_title", Value);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object [] freeobjs = new Object[1];
        freeobjs[0] = Envelope;
        SBUtils.freeAndNil(freeobjs);
        Envelope = (TElJsonObject) freeobjs[0];
      }
    } else
      FUpdate.setStringValue("job_title", Value);
  }
  
  public final void setLanguage(String Value){
    TElJsonObject Envelope = null;
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setStringValue("language", Value);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object [] freeobjs = new Object[1];
        freeobjs[0] = Envelope;
        SBUtils.freeAndNil(freeobjs);
        Envelope = (TElJsonObject) freeobjs[0];
      }
    } else
      FUpdate.setStringValue("language", Value);
  }
  
  public final void setName(String Value){
    TElJsonObject Envelope = null;
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setStringValue("name", Value);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object [] freeobjs = new Object[1];
        freeobjs[0] = Envelope;
        SBUtils.freeAndNil(freeobjs);
        Envelope = (TElJsonObject) freeobjs[0];
      }
    } else
      FUpdate.setStringValue("name", Value);
  }
  
  public final void setPhone(String Value){
    TElJsonObject Envelope = null;
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setStringValue("phone", Value);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object [] freeobjs = new Object[1];
        freeobjs[0] = Envelope;
        SBUtils.freeAndNil(freeobjs);
        Envelope = (TElJsonObject) freeobjs[0];
      }
    } else
      FUpdate.setStringValue("phone", Value);
  }
  
  /**
   * The enum is turned into its API string before either path, so a batched role is stored as
   * text, just as it would be sent immediately.
   */
  public final void setRole(TSBBoxUserRole Value){
    String S = "";
    TElJsonObject Envelope = null;
    S = SBBoxDataStorage.userRoleToStr(Value);
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setStringValue("role", S);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object []pb = new Object[1];
        pb[0] = Envelope;
        SBUtils.freeAndNil(pb);
        Envelope = (TElJsonObject) pb[0];
      }
    } else
      FUpdate.setStringValue("role", S);
  }
  
  /**
   * Sent as a JSON integer under "space_amount". Like the other setters, it leaves FSpaceAmount
   * unchanged until the service result is applied.
   */
  public final void setSpaceAmount(long Value){
    TElJsonObject Envelope = null;
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setIntegerValue("space_amount", Value);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object [] freeobjs = new Object[1];
        freeobjs[0] = Envelope;
        SBUtils.freeAndNil(freeobjs);
        Envelope = (TElJsonObject) freeobjs[0];
      }
    } else
      FUpdate.setIntegerValue("space_amount", Value);
  }
  
  /**
   * Mirrors setRole: userStatusToStr gives the wire string used in both the immediate and the
   * batched case.
   */
  public final void setStatus(TSBBoxUserStatus Value){
    String S = "";
    TElJsonObject Envelope = null;
    S = SBBoxDataStorage.userStatusToStr(Value);
    if (FUpdate == null) {
      Envelope = new TElJsonObject();
      try {
        Envelope.setStringValue("status", S);
        getStorage().userUpdate(FID, Envelope, this);
      } finally {
        Object []pb = new Object[1];
        pb[0] = Envelope;
        SBUtils.freeAndNil(pb);
        Envelope = (TElJsonObject) pb[0];
        
      }
    } else {
      FUpdate.setStringValue("status", S);
    }
  }
  
  /**
   * The alias and membership collections must exist before clear() runs, because clear calls
   * clear() on both of them.
   */
  public TElBoxUser(TElBoxDataStorage AStorage) {
    FStorage = AStorage;
    FEmailAliases = new TElBoxUserEmailAliases(this);
    FEnterprise = null;
    FMemberships = new TElBoxGroupMemberships(this);
    FUpdate = null;
    clear();
  }
  
  /**
   * Releases the cached strings and the owned objects (aliases, enterprise, memberships, pending
   * batch), and detaches the storage without freeing it before the base class tears down.
   */
  public void Destroy() {
    String []pS = new String[1];
    
    pS[0] = FAddress;
    SBUtils.releaseString(pS);
    FAddress = pS[0];
    pS[0] = FAvatarURL;
    SBUtils.releaseString(pS);
    FAvatarURL = pS[0];
    pS[0] = FJobTitle;
    SBUtils.releaseString(pS);
    FJobTitle = pS[0];
    pS[0] = FLanguage;
    SBUtils.releaseString(pS);
    FLanguage = pS[0];
    pS[0] = FPhone;
    SBUtils.releaseString(pS);
    FPhone = pS[0];
    Object [] freeObjs = new Object[1];
    
    freeObjs[0] = FEmailAliases;
    SBUtils.freeAndNil(freeObjs);
    FEmailAliases = (TElBoxUserEmailAliases) freeObjs[0];
    
    freeObjs[0] = FEnterprise;
    SBUtils.freeAndNil(freeObjs);
    FEnterprise = (TElBoxEnterprise) freeObjs[0];
    
    freeObjs[0] = FMemberships;
    SBUtils.freeAndNil(freeObjs);
    FMemberships = (TElBoxGroupMemberships) freeObjs[0];
    
    freeObjs[0] = FUpdate;
    SBUtils.freeAndNil(freeObjs);
    FUpdate = (TElJsonObject) freeObjs[0];
    
    FStorage = null;
    super.Destroy();
  }
  
  public void assign(TElBoxUserInfo Source) {
    
    super.assign(Source);
    if (!(Source instanceof TElBoxUser)) return;
  }
  
  /**
   * Opens or restarts a batch: an already open batch is emptied, so earlier pending changes are
   * dropped, not merged.
   */
  public final void beginUpdate() {
    if (FUpdate != null)
      FUpdate.clear();
    else
      FUpdate = new TElJsonObject();
  }
  
  /**
   * The copy shares the same storage reference, and its fields come from assign, called after
   * construction.
   */
  public TElBoxUserInfo clone_2() {
    TElBoxUserInfo result = null;
    result = new TElBoxUser(FStorage);
    result.assign(this);
    return result;
  }
  
  /**
   * The service deletion comes first. If it throws, the user stays in the storage's FUsers list
   * and stays attached. Afterwards, any storage call on this object fails in getStorage.
   */
  public final void delete() {
    getStorage().userDelete(FID);
    FStorage.FUsers.remove(this);
    FStorage = null;
  }
  
  /**
   * Sends all batched keys in a single userUpdate and then releases the batch, so later setters go
   * back to immediate mode. Calling it with no open batch does nothing. If userUpdate throws,
   * FUpdate is not released and the batch stays open.
   */
  public final void endUpdate() {
    if (FUpdate != null) {
      getStorage().userUpdate(FID, FUpdate, this);
      Object []freeanilstock = new Object[1];
      freeanilstock[0] = FUpdate;
      SBUtils.freeAndNil(freeanilstock);
      FUpdate = (TElJsonObject) freeanilstock[0];
    }
  }
  
  /**
   * Clears local state, which also drops any open batch, before asking the storage to reload this
   * user. An empty field list leaves the field set to the service. Passing true requests the
   * explicit list, which includes the enterprise and the exemption flags.
   */
  public final void refresh(boolean RequestSpecialFields) {
    clear();
    if (!RequestSpecialFields)
      getStorage().userGet(FID, SBStrUtils.EmptyString, this);
    else
      getStorage().userGet(FID,
                           "name,login,created_at,modified_at,language,space_amount,space_used,max_upload_size,status,job_title,phone,address,avatar_url,role,tracking_codes,can_see_managed_users,is_sync_enabled,is_exempt_from_device_limits,is_exempt_from_login_verification,enterprise", this);
  }
  
  /**
   * Builds the JSON body {"enterprise": null} in a memory stream, then PUTs it to the user's URL
   * with a notify parameter. For example, Notify false appends "notify", the separator character
   * and "false".
   */
  public final void removeFromEnterprise(boolean Notify) {
    String Url = "";
    TElJsonObject Envelope = null;
    TElJsonObject Result = null;
    TElJsonValue Value = null;
    TElStream Stream = null;
    StringBuilder SB = null;
    Stream = new TElMemoryStream();
    try {
      Envelope = new TElJsonObject();
      try {
        Value = new TElJsonValue();
        // A JSON null, not a missing key, is what this request sends for the enterprise.
        Value.setIsNull(true);
        Envelope.setValue("enterprise", Value);
        Envelope.write(Stream);
      } finally {
        Object []pb = new Object[1];
        pb[0] = Envelope;
        SBUtils.freeAndNil(pb);
        Envelope = (TElJsonObject) pb[0];
      }
      Url = getStorage().userComposeUrl(FID, SBStrUtils.EmptyString, SBStrUtils.EmptyString);
      SB = new StringBuilder(Url);
      
      SB.append("notify");
      SB.append((char)0x3d);
      if (!Notify)
        SB.append("false");
      else
        SB.append("true");
      
      Url = SB.toString();
      
      Object []pb = new Object[1];
      pb[0] = SB;
      SBUtils.freeAndNil(pb);
      SB = (StringBuilder) pb[0];
      
      // The stream was just written, so it is rewound to position 0 for performPut to read the
      // whole body.
      SBStreams.setStreamPosition(Stream, 0L);
      // the response object is returned through the out parameter
      TElJsonObject []objects = new TElJsonObject[1];
      // FStorage is used directly because the getStorage call just above has already confirmed it
      // is non-null.
      FStorage.performPut(Url, SBStrUtils.EmptyString, Stream, "application/json", false, objects);
      Result = objects[0];
    } finally {
      // The stream is released even when the PUT throws. In that case the user stays in FUsers,
      // because the removal below is never reached.
      Object []pb = new Object[1];
      pb[0] = Stream;
      SBUtils.freeAndNil(pb);
      Stream = (TElStream) pb[0];
    }
    // The user is dropped from the storage's user list whether or not the response had a body, but
    // FStorage stays attached.
    FStorage.FUsers.remove(this);
    if (Result != null) {
      try {
        // Merged with Update true, so fields missing from the response keep their values. If the
        // response omits "enterprise", the old enterprise object stays. The response object is
        // released after the merge.
        load(Result, true);
      } finally {
        Object []pb = new Object[1];
        pb[0] = Result;
        SBUtils.freeAndNil(pb);
        Result = (TElJsonObject) pb[0];
      }
    }
  }
  
  /**
   * Always sent at once, even while a batch is open, since it never looks at FUpdate.
   */
  public final void requestPasswordReset() {
    TElJsonObject Envelope = null;
    Envelope = new TElJsonObject();
    try {
      Envelope.setBooleanValue("is_password_reset_required", true);
      getStorage().userUpdate(FID, Envelope, this);
    } finally {
      Object []pb = new Object[1];
      pb[0] = Envelope;
      SBUtils.freeAndNil(pb);
      Envelope = (TElJsonObject) pb[0];
    }
  }
  
  public String getAddress() {
    String result = "";
    result = FAddress;
    return result;
  }
  
  public boolean getCanSeeManagedUsers() {
    boolean result = false;
    result = FCanSeeManagedUsers;
    return result;
  }
  
  public TElBoxUserEmailAliases getEmailAliases() {
    TElBoxUserEmailAliases result = null;
    result = FEmailAliases;
    return result;
  }
  
  public TElBoxEnterprise getEnterprise() {
    TElBoxEnterprise result = null;
    result = FEnterprise;
    return result;
  }
  
  /**
   * The ID, login and name live in the base class. These getters just pass through to it.
   */
  public String getID() {
    String result = "";
    result = super.getID();
    return result;
  }
  
  public boolean getIsExemptFromDeviceLimits() {
    boolean result = false;
    result = FIsExemptFromDeviceLimits;
    return result;
  }
  
  public boolean getIsExemptFromLoginVerification() {
    boolean result = false;
    result = FIsExemptFromLoginVerification;
    return result;
  }
  
  public boolean getIsSyncEnabled() {
    boolean result = false;
    result = FIsSyncEnabled;
    return result;
  }
  
  public String getLogin() {
    String result = "";
    result = super.getLogin();
    return result;
  }
  
  public TElBoxGroupMemberships getMemberships() {
    TElBoxGroupMemberships result = null;
    result = FMemberships;
    return result;
  }
  
  public String getName() {
    String result = "";
    result = super.getName();
    return result;
  }
  
  public String getJobTitle() {
    String result = "";
    result = FJobTitle;
    return result;
  }
  
  public String getLanguage() {
    String result = "";
    result = FLanguage;
    return result;
  }
  
  public String getPhone() {
    String result = "";
    result = FPhone;
    return result;
  }
  
  public TSBBoxUserRole getRole() {
    TSBBoxUserRole result = TSBBoxUserRole.burUnknown;
    result = FRole;
    return result;
  }
  
  public long getSpaceAmount() {
    long result = 0L;
    result = FSpaceAmount;
    return result;
  }
  
  public long getSpaceUsed() {
    long result = 0L;
    result = FSpaceUsed;
    return result;
  }
  
  public TSBBoxUserStatus getStatus() {
    TSBBoxUserStatus result = TSBBoxUserStatus.busUnknown;
    result = FStatus;
    return result;
  }
  
  /**
   * The parameterless constructor skips the setup done by the storage constructor. The fields keep
   * Java defaults, with no storage attached, so every storage-backed call throws from getStorage.
   */
  public TElBoxUser() {
  }
  
}
