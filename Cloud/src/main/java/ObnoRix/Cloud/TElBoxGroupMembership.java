/*
 * Holds one user-to-group membership read from a Box "group_membership" JSON object: its id, the
 * group's id and name, when it was created, and the member's role. load fills these fields, either
 * from a reset state or layered over the current values. setRole sends a role change through the
 * owner's data storage and reloads this object from the reply. It then passes the same reply to
 * the matching member entry in the storage's group list, so both copies agree. Every server call
 * goes through the owning user's storage, so a membership with no owner throws on any such call.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

public class TElBoxGroupMembership extends TSBBaseObject{
  protected TElBoxUser FOwner;

  protected String FID;
  protected String FGroupID;
  protected String FGroupName;
  protected Date FJoinedAt;
  protected TSBBoxGroupRole FRole;

  /**
   * Puts the object back into the state a full load starts from: the three strings are released,
   * the join time is set to the empty date, and the role is set to bgrUnknown.
   */
  protected final void clear(){
    String[] ss = new String[] { FID };
    SBUtils.releaseString(ss);
    FID = ss[0];
    ss = new String[] { FGroupID };
    SBUtils.releaseString(ss);
    FGroupID = ss[0];
    ss = new String[] { FGroupName };
    SBUtils.releaseString(ss);
    FGroupName = ss[0];
    FJoinedAt = SBUtils.emptyDateTime();
    FRole = TSBBoxGroupRole.bgrUnknown;
  }

  protected final TElBoxDataStorage getStorage() {
    if (FOwner != null) {
      return FOwner.getStorage();
    }
    else {
      throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Box data storage not found");
    }
  }

  /**
   * With Update false the object is cleared before the type check, so an object whose type is
   * rejected is left cleared. With null Data it is simply cleared or left as it is. With Update
   * true, an empty role or created_at keeps the current value.
   */
  protected final void load(TElJsonObject Data, boolean Update) {
    String S = "";
    TElJsonObject Obj = null;

    if (!Update) {
      clear();
    }

    if (Data != null) {
      S = Data.getStringValue("type", SBStrUtils.EmptyString);
      if (!SBStrUtils.stringEquals(S, "group_membership")) {
        throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object type: \"%s\"; expected: \"%s\"",
                                         S, "group_membership");
      }

      FID = Data.getStringValue("id");
      S = Data.getStringValue("role", SBStrUtils.EmptyString);
      if (!SBStrUtils.stringIsEmpty(S)) {
        FRole = SBBoxDataStorage.strToGroupRoleDef(S, TSBBoxGroupRole.bgrUnknown);
      }

      S = Data.getStringValue("created_at", SBStrUtils.EmptyString);
      if (!SBStrUtils.stringIsEmpty(S)) {
        FJoinedAt = SBBoxDataStorage.parseBoxDateTime(S);
      }

      // The nested group object is used only if its own type is "group". Its id and name fall back
      // to the values already held, so a partial update keeps them.
      Obj = Data.getObjectIfExists("group" );
      if (Obj != null ) {
        S = Obj.getStringValue("type", SBStrUtils.EmptyString);
        if (SBStrUtils.stringEquals(S, "group")) {
          FGroupID = Obj.getStringValue("id", FGroupID);
          FGroupName = Obj.getStringValue("name", FGroupName);
        }
      }
    }
  }

  /**
   * Finds this membership's group in the storage's group list by FGroupID, then finds the member
   * in that group with the same FID, and overlays Data on it. If either lookup gives a negative
   * index, nothing changes.
   */
  protected final void notifyMember(TElJsonObject Data) {
    int idx = 0;
    int j = 0;
    TElBoxGroup Group = null;
    TElBoxDataStorage Storage = getStorage();

    idx = Storage.getGroups().indexOf(FGroupID);
    if (idx >= 0 ) {
      Group = Storage.getGroups().getItem(idx);
      j = Group.getMembers().indexOf(FID);
      if (j >= 0 ) {
        Group.getMembers().getItems(j).load(Data, true);
      }
    }
  }

 /**
  * Assigns the group role.
  *
  * <p>
  * <b>param Value </b> A new role for this member
  *
  */
  public final void setRole(TSBBoxGroupRole Value) {
    TElJsonObject Envelope = null;
    TElJsonObject Updated = null;

    // The request body carries only the role string. The reply is taken to be the whole updated
    // membership.
    Envelope = new TElJsonObject();
    try {
      Envelope.setStringValue("role", SBBoxDataStorage.groupRoleToStr(Value));
      Updated = getStorage().membershipUpdate(FID, Envelope);
      try{
        // This object is reloaded before the group-side copy is notified. The reply is freed in
        // the finally block even if either step throws.
        load(Updated, true);
        notifyMember(Updated);
      } finally {
        Object[] os = new Object[] { Updated };
        SBUtils.freeAndNil(os);
        Updated = (TElJsonObject) os[0];
      }
    } finally {
      Object[] os = new Object[] { Envelope };
      SBUtils.freeAndNil(os);
      Envelope = (TElJsonObject) os[0];
    }
  }

  /**
   * FID stays null until the first load supplies it.
   */
  public TElBoxGroupMembership(TElBoxUser AOwner) {
    super();
    FOwner = AOwner;
    FGroupID = SBStrUtils.EmptyString;
    FGroupName = SBStrUtils.EmptyString;
    FJoinedAt = SBUtils.emptyDateTime();
    FRole = TSBBoxGroupRole.bgrUnknown;
  }

  /**
   * Leaves the owner null, so getStorage and every server call on this object throw.
   */
  public TElBoxGroupMembership() {
  }

  @Override
  public void Destroy() {
    String[] ss = new String[] { FID };
    SBUtils.releaseString(ss);
    FID = ss[0];
    ss = new String[] { FGroupID };
    SBUtils.releaseString(ss);
    FGroupID = ss[0];
    ss = new String[] { FGroupName };
    SBUtils.releaseString(ss);
    FGroupName = ss[0];
    super.Destroy();
  }

 /**
  * Removes the user from the group.
  *
  */
  public final void discontinue() {
    // The local list is changed only after the server delete returns. If the delete throws, the
    // membership stays listed.
    getStorage().membershipDelete(FID);
    FOwner.FMemberships.remove(this);
  }

  public String getGroupID() {
    String result = "";
    result = FGroupID;

    return result;
  }

  public String getGroupName() {
    String result = "";
    result = FGroupName;

    return result;
  }

  public String getID() {
    String result = "";
    result = FID;

    return result;
  }

  /**
   * Returns the stored Date object itself, so changing it changes this membership.
   */
  public Date getJoinedAt() {
    Date result = null;
    result = FJoinedAt;

    return result;
  }

  public TSBBoxGroupRole getRole() {
    TSBBoxGroupRole result = TSBBoxGroupRole.bgrUnknown;
    result = FRole;

    return result;
  }
}
