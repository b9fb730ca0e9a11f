/*
 * Keeps all groups reachable through one data storage and loads them lazily: FList stays null
 * until getCount or getItem needs it, and then refresh fetches the group list. refresh rebuilds
 * the list but reuses group objects whose ids match, so outside references stay valid, and frees
 * the groups that are gone. add creates a group on the server and appends it. indexOf looks groups
 * up by id or by object and never triggers a fetch. The list owns its groups, and clear and
 * Destroy free them.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElBoxGroups extends TSBBaseObject{
  protected TElBoxDataStorage FStorage;
  protected ArrayList FList;

  /**
   * Each slot is set to null before its group is freed. The list object itself is kept and only
   * emptied.
   */
  protected final void clear() {
    int idx = 0;
    int vHigh = 0;
    TElBoxGroup Obj = null;

    if (FList == null || FList.getCount() == 0){
      return;
    }

    vHigh = FList.getCount() - 1;
    for (idx = 0; idx <= vHigh; idx ++){
      Obj = (TElBoxGroup)FList.getItem(idx);
      if (Obj != null) {
        FList.setItem(idx, null);
        Object[] os = new Object[] { Obj };
        SBUtils.freeAndNil(os);
        Obj = (TElBoxGroup) os[0];
      }
    }

    FList.clear();
  }

  /**
   * The first call makes a server request. If it throws, FList stays null and the next call
   * retries.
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
   * Loads on first use. The index range is left to ArrayList.getItem.
   */
  public final TElBoxGroup getItem(int Index) {
    TElBoxGroup result = null;

    if (FList == null) {
      refresh();
    }

    result = (TElBoxGroup)(FList.getItem(Index));

    return result;
  }

  protected final TElBoxDataStorage getStorage() {
    TElBoxDataStorage result = null;

    if (FStorage != null) {
      result = FStorage;
    }
    if (result != null) {
      return result;
    }
    else {
      throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Box data storage not found");
    }
  }

  /**
   * Changes only the local list. It does not free the group or call the server.
   */
  protected final void remove(TElBoxGroup Group) {
    if (FList != null) {
      FList.remove(Group);
    }
  }

  public TElBoxGroups(TElBoxDataStorage AStorage) {
    super();
    FStorage = AStorage;
    FList = null;
  }

  /**
   * Leaves the storage null, so any server call on this list throws.
   */
  public TElBoxGroups() {
  }

  @Override
  public void Destroy() {
    clear();
    Object[] os = new Object[] { FList };
    // Frees every group and then the list. The storage is only dropped, not freed.
    SBUtils.freeAndNil(os);
    FList = (ArrayList) os[0];
    FStorage = null;
    super.Destroy();
  }

/**
  * Creates a new group on the server and returns it.
  *
  * <p>
  * <b>param Name </b> A name of the new group
  * <p>
  * <b>returns</b> the newly created group
  *
  */
  public final TElBoxGroup add(String Name) {
    TElBoxGroup result = null;
    TElJsonObject Response = null;
    TElJsonObject Envelope = null;

    Envelope = new TElJsonObject();
    try {
      Envelope.setStringValue("name", Name);
      // The request body holds only the name. The reply is taken to describe the created group.
      Response = getStorage().groupCreate(Envelope, SBStrUtils.EmptyString);
      result = new TElBoxGroup(FStorage);
      try {
        result.load(Response, false);
        // The list is created here if it is still unloaded, so the new group has somewhere to go.
        if (FList == null) {
          FList = new ArrayList();
        }
        FList.add(result);
      } catch (Throwable e) {
        Object[] os = new Object[] { result };
        SBUtils.freeAndNil(os);
        result = (TElBoxGroup) os[0];
        throw e;
      }
    } finally {
      // The request and the reply are both freed in the finally block, whether or not creation
      // succeeded.
      Object[] os = new Object[] { Envelope };
      SBUtils.freeAndNil(os);
      Envelope = (TElJsonObject) os[0];
      os[0] = Response;
      SBUtils.freeAndNil(os);
      Response = (TElJsonObject) os[0];
    }

    return result;
  }

  /**
   * Linear search by id. It returns -1 when the list is unloaded, empty, or has no match, and
   * skips slots set to null.
   */
  public final int indexOf(String ID) {
    int result = 0;
    int idx = 0;
    int vHigh = 0;
    TElBoxGroup Item = null;

    result = -1;
    if (FList == null || FList.getCount() == 0) {
      return result;
    }

    vHigh = FList.getCount() - 1;
    for (idx = 0; idx <= vHigh; idx ++) {
      Item = (TElBoxGroup)(FList.getItem(idx));
      if(Item != null && SBStrUtils.stringEquals(((TElBoxGroup)(FList.getItem(idx))).getID(), ID) ) {
        result = idx;
        return result;
      }
    }

    return result;
  }

  /**
   * Searches for this exact object through ArrayList.indexOf. It returns -1 while the list is
   * unloaded.
   */
  public final int indexOf(TElBoxGroup Group) {
    int result = 0;

    if (FList != null) {
      result = FList.indexOf(Group);
    }
    else {
      result = -1;
    }

    return result;
  }

/**
  * Refreshes the list of groups from the server.
  *
  * <p>
  * This method does one group list request.
  *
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
    TElBoxGroup Group = null;

    // One request for the whole group list. A reply without "entries" is reported as an invalid
    // response.
    Data = getStorage().groupList(SBStrUtils.EmptyString);
    try {
      Entries = Data.getArrayIfExists("entries");
      if (Entries == null) {
        throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
      }

      // An empty reply empties a loaded list in place. An unloaded list goes on to receive a new
      // empty list, after which reads no longer fetch.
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
        // Entries that are null, are not of type "group", or have an empty id are skipped without
        // error.
        S = Obj.getStringValue("type", SBStrUtils.EmptyString);
        if (!SBStrUtils.stringEquals(S, "group")) {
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
        if (jdx >= 0) {
          // reuse the known object and detach it from the old list
          Group = (TElBoxGroup)(FList.getItem(jdx));
          // Setting the reused slot to null keeps the closing clear() from freeing it. A second
          // reply entry with the same id finds the null slot and gets a new object.
          FList.setItem(jdx,  null );
          try {
            Group.load(Obj, true);
          } catch (Exception E) {
            // When the default handler returns false, a group that fails to load is freed and
            // skipped. Otherwise the error is rethrown.
            if (!SBUtils.defaultExceptionHandler(E)) {
              Object[] os = new Object[] { Group };
              SBUtils.freeAndNil(os);
              Group = (TElBoxGroup) os[0];
              continue;
            } else {
              throw E;
            }
          }
        }
        else {
          Group = new TElBoxGroup(FStorage);
          try {
            Group.load(Obj, false);
          } catch (Exception E) {
            if (!SBUtils.defaultExceptionHandler(E)){
              Object[] os = new Object[] { Group };
              SBUtils.freeAndNil(os);
              Group = (TElBoxGroup) os[0];
              continue;
            } else {
              throw E;
            }
          }
        }
        NewList.add(Group);
      }

      // Groups left in the old list were not in the reply and are freed here. With old ids {A,B}
      // and a reply of {B,C}, the result is [B,C] in reply order, B is the same object as before,
      // and A is freed.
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
}
