/*
 * Keeps one user's group memberships and loads them lazily: FList stays null until getCount or
 * getItem first needs it, and then refresh fetches the list through the owner's storage. refresh
 * rebuilds the list but reuses membership objects whose ids it already holds, so references kept
 * elsewhere stay valid. join creates a membership on the server and adds the reply both here and
 * to the group's member list. addMembership and remove change only the local list. The list owns
 * its items, and clear and Destroy free them.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElBoxGroupMemberships extends TSBBaseObject{
  protected TElBoxUser FOwner;
  protected ArrayList FList;

  /**
   * The new membership is fully loaded from Data. If loading throws, the object is freed and the
   * error is rethrown, so no half-built object escapes.
   */
  protected final TElBoxGroupMembership addMembership(TElJsonObject Data) {
    TElBoxGroupMembership result = null;

    result = new TElBoxGroupMembership(FOwner);
    try {
      result.load(Data, false);
      // An unloaded list stays unloaded; its first load fetches the new membership too.
      if (FList != null) {
        FList.add(result);
      }
    } catch (Throwable e) {
      Object[] os = new Object[] { result };
      SBUtils.freeAndNil(os);
      result = (TElBoxGroupMembership) os[0];
      throw e;
    }

    return result;
  }

  /**
   * Each slot is set to null before its object is freed, so the list never points at a freed
   * membership. FList itself stays allocated, only emptied.
   */
  protected final void clear() {
    int idx = 0;
    int vHigh = 0;
    TElBoxGroupMembership Obj = null;

    if (FList == null || FList.getCount() == 0) {
      return;
    }

    vHigh = FList.getCount() - 1;
    for (idx = 0; idx <= vHigh; idx ++ ) {
      Obj = (TElBoxGroupMembership)FList.getItem(idx);
      if (Obj != null) {
        FList.setItem(idx,  null );
        Object[] os = new Object[] { Obj };
        SBUtils.freeAndNil(os);
        Obj = (TElBoxGroupMembership) os[0];
      }
    }

    FList.clear();
  }

  /**
   * The first call makes a server request. If refresh throws, FList stays null and the next call
   * tries again.
   */
  public final int getCount() {
    int result = 0;

    if (FList == null) {
      refresh();
    }

    result = FList.getCount();

    return result;
  }

  /**
   * Index is not checked here; an out-of-range index behaves as ArrayList.getItem does.
   */
  protected final TElBoxGroupMembership getItem(int Index) {
    TElBoxGroupMembership result = null;

    if (FList == null) {
      refresh();
    }

    result = (TElBoxGroupMembership)FList.getItem(Index);

    return result;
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
   * Linear search by id. It returns -1 when the list is unloaded or empty and never triggers a
   * refresh. Slots set to null during refresh are skipped.
   */
  protected final int indexOf(String ID) {
    int result = 0;
    int idx = 0;
    int vHigh = 0;
    TElBoxGroupMembership Item = null;

    result = -1;
    if (FList == null || FList.getCount() == 0) {
      return result;
    }

    vHigh = FList.getCount() - 1;
    for (idx = 0; idx <= vHigh; idx ++ ) {
      Item = (TElBoxGroupMembership)FList.getItem(idx);
      if ((Item != null) && SBStrUtils.stringEquals(Item.getID(), ID)) {
        result = idx;
        return result;
      }
    }

    return result;
  }

  /**
   * Changes only the local list. The object is not freed, and nothing happens on an unloaded list.
   */
  protected final void remove(TElBoxGroupMembership Membership) {
    if (FList != null) {
      FList.remove(Membership);
    }
  }

  public TElBoxGroupMemberships(TElBoxUser AOwner) {
    super();
    FOwner = AOwner;
    FList = null;
  }

  public TElBoxGroupMemberships() {
  }

  /**
   * Frees every membership and then the list. The owner is only dropped, not freed.
   */
  @Override
  public void Destroy() {
    clear();
    Object[] os = new Object[] { FList };
    SBUtils.freeAndNil(os);
    FList = (ArrayList) os[0];
    FOwner = null;
    super.Destroy();
  }

 /**
  * Adds a user to a group.
  *
  * <p>
  * <b>param Group </b> A group the user to be added to
  *
  */
  public final TElBoxGroupMembership join(TElBoxGroup Group) {
    TElBoxGroupMembership result = null;
    TElJsonObject Envelope = null;
    TElJsonObject Obj = null;

    result = null;
    // The request body has the shape {"user":{"id":ownerID},"group":{"id":groupID}}.
    Envelope = new TElJsonObject();
    try {
      Obj = new TElJsonObject();
      Envelope.setValue("user", Obj);
      Obj.setStringValue("id", FOwner.getID());

      Obj = new TElJsonObject();
      Envelope.setValue("group", Obj);
      Obj.setStringValue("id", Group.getID());
      Obj = getStorage().membershipCreate(Envelope, SBStrUtils.EmptyString);
      try {
        // The reply goes first to this user's list and then to the group's member list. If the
        // second step throws, the membership stays in this list.
        result = addMembership(Obj);
        Group.getMembers().addMember(Obj);
      } finally {
        Object[] os = new Object[] { Obj };
        SBUtils.freeAndNil(os);
        Obj = (TElJsonObject) os[0];
      }

    } finally {
      Object[] os = new Object[] { Envelope };
      SBUtils.freeAndNil(os);
      Envelope = (TElJsonObject) os[0];
    }

    return result;
  }

  /**
   * Reloads the user's group memberships from the server.
   *
   * <p>
   * It's one server request.
   */
  public final void refresh() {
    String S = "";
    TElJsonObject Data = null;
    TElJsonObject Obj = null;
    TElJsonArray Entries = null;
    ArrayList NewList = null;
    int idx = 0;
    int vHigh = 0;
    int jdx = 0;
    TElBoxGroupMembership Membership = null;

    // One request for all memberships of the owner's id. A reply without "entries" is an invalid
    // response.
    Data = getStorage().membershipListByUser(FOwner.getID(), SBStrUtils.EmptyString);
    try {
      Entries = Data.getArrayIfExists("entries");
      if (Entries == null) {
        throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
      }

      // An empty reply on a loaded list just empties it. On a list never loaded, the code goes on
      // and installs a new empty list, so FList becomes non-null and later reads do not fetch
      // again.
      if (FList != null && Entries.getLength() == 0) {
        clear();
        return;
      }

      NewList = new ArrayList();
      NewList.ensureCapacity(Entries.getLength());
      vHigh = Entries.getLength() - 1;
      for (idx = 0; idx <= vHigh; idx ++ ) {
        Obj = Entries.getObjectIfExists(idx);
        if (Obj == null){
          continue;
        }
        S = Obj.getStringValue("type", SBStrUtils.EmptyString);
        if (!SBStrUtils.stringEquals(S, "group_membership")) {
          continue;
        }

        S = Obj.getStringValue("id", SBStrUtils.EmptyString);
        if (SBStrUtils.stringIsEmpty(S)) {
          continue;
        }

        if (FList != null) {
          jdx = indexOf(S);
        }
        else {
          jdx = -1;
        }
        if (jdx >= 0 ) {
          // reuse the known object and detach it from the old list
          Membership = (TElBoxGroupMembership)FList.getItem(jdx);
          // Setting the slot to null keeps the closing clear() from freeing the reused object. If
          // the reply lists id 7 twice, the first entry reuses the old object, and the second
          // finds a null slot and creates a new one.
          FList.setItem(jdx,  null );
          try {
            Membership.load(Obj, true);
          } catch (Exception e) {
            // When the default handler returns false, the entry that failed to load is freed and
            // skipped. Otherwise the error is rethrown.
            if (!SBUtils.defaultExceptionHandler(e)){
              Object[] os = new Object[] { Membership };
              SBUtils.freeAndNil(os);
              Membership = (TElBoxGroupMembership) os[0];
              continue;
            } else {
              throw e;
            }
          }
        }
        else {
          Membership = new TElBoxGroupMembership(FOwner);
          try {
            Membership.load(Obj, false);
          } catch (Exception e) {
            if (!SBUtils.defaultExceptionHandler(e)){
              Object[] os = new Object[] { Membership };
              SBUtils.freeAndNil(os);
              Membership = (TElBoxGroupMembership) os[0];
              continue;
            } else {
              throw e;
            }
          }
        }
        NewList.add(Membership);
      }

      // Old items that were not reused are still in FList, so clear frees them before NewList
      // replaces it. With old ids {1,2} and a reply of {2,3}, item 2 is reused, item 1 is freed,
      // item 3 is new, and the result is [2,3] in reply order.
      clear();
      Object[] os = new Object[] { FList };
      SBUtils.freeAndNil(os);
      FList = (ArrayList) os[0];
      FList = NewList;
    } finally {
      Object[] os = new Object[] { Data };
      SBUtils.freeAndNil(os);
      Data = (TElJsonObject) os[0];
    }
  }

  /**
   * Public access by index. It loads the list from the server on first use.
   */
  public final TElBoxGroupMembership getItems(int Index) {
    TElBoxGroupMembership i_result = getItem(Index);
    return i_result;
  }
}
