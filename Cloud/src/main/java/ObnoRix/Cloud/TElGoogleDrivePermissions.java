/*
 * Keeps a local list of sharing permissions for one Google Drive storage object and syncs it with
 * the server. refresh fetches a permission-list JSON and hands it to load, which clears the old
 * items and builds a TElGoogleDrivePermission for each object in "items". add inserts a permission
 * remotely and appends the returned one. Every server call goes through getStorage, which needs a
 * non-null owner. The collection owns its items and FList, frees them in clear, and keeps the last
 * entity tag in FETag for the next request.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElGoogleDrivePermissions extends TSBBaseObject {
  /**
   * Entity tag from the last loaded list; sent with insert and list requests and replaced on each
   * load.
   */
  protected String FETag;
  /**
   * Owned permission items; null until load, add or assign creates it, and clear frees every item
   * before freeing the list.
   */
  protected ArrayList FList;
  protected TElGoogleDriveDataStorageObject FOwner;
/**
 * Replaces the contents with deep copies: clear frees the current items, then each source item is
 * cloned with clone_2, so the two collections never share items; a source with a null list leaves
 * FList null.
 */
protected final void assign(TElGoogleDrivePermissions Source)
  {
    
    clear();
    FETag = Source.FETag;
    if (Source.FList!=null)
    {
      FList = new ArrayList();
      {
        // Last index is count minus one; an empty list gives -1, so the do-while body never runs,
        // while 3 items run i through 0, 1, 2.
        int tempVar = Source.FList.getCount() - 1;
        int i = 0;
        if (tempVar >= i)
            do
                FList.add(((TElGoogleDrivePermission) Source.FList.getItem(i)).clone_2());
            while (tempVar >= ++i);
      }
    }
  }
protected final void clear()
  {
    
    // A one-element array acts as a by-reference string so releaseString can reset FETag in place.
    String[] holder = new String[1];
    system.fpc_initialize_array_unicodestring(holder,0);
    String[] tempVar = holder;
    tempVar[0] = FETag;
    SBUtils.releaseString(tempVar);
    FETag = tempVar[0];
    if (FList!=null)
    {
      if (FList.getCount()!=0)
      {
        TElGoogleDrivePermission Item;
        int tempVar2 = FList.getCount() - 1;
        int i = 0;
        if (tempVar2 >= i)
            do
            {
                Item = (TElGoogleDrivePermission) FList.getItem(i);
                // The slot is nulled before the item is freed, so the list holds no reference to a
                // freed item when the list itself is freed below.
                FList.setItem(i, null);
                Object[] holder2 = new Object[1];
                holder2[0] = Item;
                SBUtils.freeAndNil(holder2);
                Item = (TElGoogleDrivePermission) holder2[0];
            }
            while (tempVar2 >= ++i);
      }
      Object[] holder3 = new Object[1];
      holder3[0] = FList;
      SBUtils.freeAndNil(holder3);
      FList = (ArrayList) holder3[0];
    }
  }
  /**
   * Resolves the storage through the owner and throws a storage-not-found error instead of
   * returning null, so every server call fails early without an owner.
   */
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
   * Rebuilds the list from a permission-list JSON: clear runs first, an empty kind is accepted but
   * any kind other than drive#permissionList throws, then the etag and each item are loaded. A
   * null Data leaves the collection cleared with FList null.
   */
  protected final void load(TElJsonObject Data)
  {
    
    String kind;
    int i;
    TElJsonObject itemObj;
    TElGoogleDrivePermission Item;
    TElJsonArray obj;
    
    kind = "";
    Item = null;
    itemObj = null;
    clear();
    if (Data!=null)
    {
      kind = Data.getStringValue("kind",SBStrUtils.EmptyString);
      if (!SBStrUtils.stringIsEmpty(kind) && !SBStrUtils.stringEquals(kind,"drive#permissionList",true))
        throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND,"Unexpected object kind: \"%s\"; expected: \"%s\"",kind, "drive#permissionList");
      String[] holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder,0);
      String[] tempVar = holder;
      tempVar[0] = kind;
      SBUtils.releaseString(tempVar);
      kind = tempVar[0];
      if (FList == null)
        FList = new ArrayList();
      FETag = Data.getStringValue("etag",SBStrUtils.EmptyString);
      obj = Data.getArrayIfExists("items");
      if (obj!=null && obj.getLength()!=0)
      {
        {
          int tempVar2 = obj.getLength() - 1;
          i = 0;
          if (tempVar2 >= i)
              do
              {
                  itemObj = obj.getObjectIfExists(i);
                  // Entries of "items" that are not JSON objects are skipped.
                  if (itemObj!=null)
                  {
                    Item = new TElGoogleDrivePermission(FOwner);
                    
                    try
                    {
                      Item.load(itemObj,false);
                      FList.add(Item);
                    }
                    catch (Throwable e){
                      Object[] holder2 = new Object[1];
                      holder2[0] = Item;
                      SBUtils.freeAndNil(holder2);
                      Item = (TElGoogleDrivePermission) holder2[0];
                      throw e;
                    }
                  }
              }
              while (tempVar2 >= ++i);
        }
      }
    }
  }
  public final int getCount(){
    int result;
    
    result = 0;
    result = FList.getCount();
    return result;
  }
	public final TElGoogleDrivePermission getItem(int Index){
    TElGoogleDrivePermission result;
    
    result = null;
    result = (TElGoogleDrivePermission) FList.getItem(Index);
    return result;
  }
  public TElGoogleDrivePermissions(TElGoogleDriveDataStorageObject AOwner)
  {
    
    
    FOwner = AOwner;
    FETag = SBStrUtils.EmptyString;
  }
  @Override
public void Destroy()
  {
    clear();
    super.Destroy();
  }
  /**
   * Inserts a permission for the owner on the server, loads the returned JSON into a new item,
   * appends it and returns its index. CanComment is the only source of additional roles: true
   * sends {"commenter"}, false an empty array.
   */
  public final int add(TSBGoogleDriveUserRole Role, TSBGoogleDrivePermissionScope AccountType, String Value, boolean CanComment, boolean WithLink, boolean SendNotificationEMails, String EMailMessage){
    int result;
    String[] AdditionalRoles = new String[]{};
    TElJsonObject Response;
    TElGoogleDrivePermission Permission;

    
    result = 0;
    Response = null;
    Permission = null;
    result = -1;
    if (!CanComment)
      AdditionalRoles = new String[]{};
    else
    {
      String[] tempVar = new String[1];
      system.fpc_initialize_array_unicodestring(tempVar,0);
      AdditionalRoles = (String[]) system.fpc_setlength_dynarr_generic(AdditionalRoles, tempVar, false, true);
      AdditionalRoles[0] = "commenter";
    }
    // The last argument limits the response fields; it names the same fields that refresh requests
    // per item, so both paths fill permissions alike.
    Response = getStorage().permissionInsert(FOwner.getID(), FETag, Role, AccountType, Value, AdditionalRoles, WithLink, EMailMessage, SendNotificationEMails, "additionalRoles,authKey,domain,emailAddress,etag,id,kind,name,photoLink,role,type,value,withLink");
    try
    {
      Permission = new TElGoogleDrivePermission(FOwner);
      
      try
      {
        Permission.load(Response,false);
      }
      catch (Throwable e){
        Object[] holder = new Object[1];
        holder[0] = Permission;
        SBUtils.freeAndNil(holder);
        Permission = (TElGoogleDrivePermission) holder[0];
        throw e;
      }
      if (FList == null)
        FList = new ArrayList();
      result = FList.add(Permission);
    }
    finally
    {
      Object[] holder = new Object[1];
      holder[0] = Response;
      SBUtils.freeAndNil(holder);
      Response = (TElJsonObject) holder[0];
    }
    return result;
  }
  public final void refresh(){
    TElJsonObject Data;

    
    Data = null;
    // Lists the owner's permissions with the stored etag and replaces the contents through load;
    // the response is always freed afterwards.
    Data = getStorage().permissionList(FOwner.getID(), FETag, "kind,etag,items(additionalRoles,authKey,domain,emailAddress,etag,id,kind,name,photoLink,role,type,value,withLink)");
    try
    {
      load(Data);
    }
    finally
    {
      Object[] holder = new Object[1];
      holder[0] = Data;
      SBUtils.freeAndNil(holder);
      Data = (TElJsonObject) holder[0];
    }
  }
  public String getETag(){
    String result;
    
    result = "";
    result = FETag;
    return result;
  }
  public TElGoogleDriveDataStorageObject getOwner(){
    TElGoogleDriveDataStorageObject result;
    
    result = null;
    result = FOwner;
    return result;
  }

  /**
   * Leaves FOwner and FETag null.
   */
  public TElGoogleDrivePermissions() {}


}
