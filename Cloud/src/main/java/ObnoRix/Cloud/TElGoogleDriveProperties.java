/*
 * Keeps the custom key/value properties of one Google Drive storage object as a lazily fetched,
 * owned list. The first call to getCount, getItem, add, exists or either indexOf finds FList null
 * and runs refresh, which clears, fetches a property-list JSON and passes it to load to build
 * TElGoogleDriveProperty items. Lookups match on key plus visibility, so one key may appear once
 * per visibility. add and the server calls go through getStorage, which needs a non-null owner;
 * clear frees every item and the list, and FETag holds the last entity tag.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElGoogleDriveProperties extends TSBBaseObject {
  protected String FETag;
  /**
   * Null means not yet fetched; accessors call refresh when they see null, so after clear the next
   * access reloads from the server.
   */
  protected ArrayList FList;
  protected TElGoogleDriveDataStorageObject FOwner;
/**
 * Replaces the contents with clones from Source via clone_2, so the two collections share no
 * items; a null source list leaves FList null.
 */
protected final void assign(TElGoogleDriveProperties Source)
  {
    
    clear();
    FETag = Source.FETag;
    if (Source.FList!=null)
    {
      FList = new ArrayList();
      {
        int tempVar = Source.FList.getCount() - 1;
        int i = 0;
        if (tempVar >= i)
            do
                FList.add(((TElGoogleDriveProperty) Source.FList.getItem(i)).clone_2());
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
        TElGoogleDriveProperty Item;
        int tempVar2 = FList.getCount() - 1;
        int i = 0;
        if (tempVar2 >= i)
            do
            {
                Item = (TElGoogleDriveProperty) FList.getItem(i);
                // Nulls the slot before freeing the item so the list holds no freed reference when
                // it is freed below.
                FList.setItem(i, null);
                Object[] holder2 = new Object[1];
                holder2[0] = Item;
                SBUtils.freeAndNil(holder2);
                Item = (TElGoogleDriveProperty) holder2[0];
            }
            while (tempVar2 >= ++i);
      }
      Object[] holder3 = new Object[1];
      holder3[0] = FList;
      SBUtils.freeAndNil(holder3);
      FList = (ArrayList) holder3[0];
    }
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
   * Rebuilds from a property-list JSON: clears first, accepts an empty kind but throws on any kind
   * other than drive#propertyList, creates FList even when "items" is missing or empty, and skips
   * entries that are not objects.
   */
  protected final void load(TElJsonObject Data)
  {
    
    String kind;
    int i;
    TElJsonObject itemObj;
    TElGoogleDriveProperty Item;
    TElJsonArray obj;
    
    kind = "";
    Item = null;
    itemObj = null;
    clear();
    if (Data!=null)
    {
      kind = Data.getStringValue("kind",SBStrUtils.EmptyString);
      if (!SBStrUtils.stringIsEmpty(kind) && !SBStrUtils.stringEquals(kind,"drive#propertyList",true))
        throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND,"Unexpected object kind: \"%s\"; expected: \"%s\"",kind, "drive#propertyList");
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
                  if (itemObj!=null)
                  {
                    Item = new TElGoogleDriveProperty(FOwner);
                    
                    try
                    {
                      Item.load(itemObj,false);
                      FList.add(Item);
                    }
                    catch (Throwable e){
                      Object[] holder2 = new Object[1];
                      holder2[0] = Item;
                      SBUtils.freeAndNil(holder2);
                      Item = (TElGoogleDriveProperty) holder2[0];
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
    // Lazy fetch: only the first access after construction or clear goes to the server.
    if (FList == null)
      refresh();
    result = FList.getCount();
    return result;
  }
	public final TElGoogleDriveProperty getItem(int Index){
    TElGoogleDriveProperty result;
    
    result = null;
    if (FList == null)
      refresh();
    result = (TElGoogleDriveProperty) FList.getItem(Index);
    return result;
  }
  public TElGoogleDriveProperties(TElGoogleDriveDataStorageObject AOwner)
  {
    
    
    FETag = SBStrUtils.EmptyString;
    FOwner = AOwner;
  }
  @Override
public void Destroy()
  {
    clear();
    super.Destroy();
  }
  /**
   * Sets a property on the server and appends the resulting item, returning its index. The list is
   * fetched first so the new item joins the full server list rather than an empty one.
   */
  public final int add(String Key, TSBGoogleDrivePropertyVisibility Visibility, String Value){
    int result;
    TElGoogleDriveProperty Prop;

    
    result = 0;
    Prop = null;
    if (FList == null)
      refresh();
    Prop = new TElGoogleDriveProperty(FOwner);
    
    try
    {
      // propertySet receives the new Prop object, and that same object is what gets appended on
      // success; if the call throws, Prop is freed and the error rethrown, so nothing is added.
      getStorage().propertySet(FOwner.getID(), Key, Visibility, Value, FETag, "etag,key,kind,value,visibility", Prop);
      result = FList.add(Prop);
    }
    catch (Throwable e){
      Object[] holder = new Object[1];
      holder[0] = Prop;
      SBUtils.freeAndNil(holder);
      Prop = (TElGoogleDriveProperty) holder[0];
      throw e;
    }
    return result;
  }
  /**
   * Linear scan returning true at the first item whose key compares equal and whose visibility has
   * the same ordinal; the same key with the other visibility does not match.
   */
  public final boolean exists(String Key, TSBGoogleDrivePropertyVisibility Visibility){
    boolean result;
    
    result = false;
    if (FList == null)
      refresh();
    {
      int tempVar = FList.getCount() - 1;
      int i = 0;
      if (tempVar >= i)
          do
              if ((system.fpc_unicodestr_compare_equal((((TElGoogleDriveProperty) FList.getItem(i)).getKey()), Key)==0) && (Visibility.fpcOrdinal() == ((TElGoogleDriveProperty) FList.getItem(i)).getVisibility().fpcOrdinal()))
              {
                result = true;
                return result;
              }
          while (tempVar >= ++i);
    }
    result = false;
    return result;
  }
  public final int indexOf(TElGoogleDriveProperty Prop){
    int result;
    
    result = 0;
    if (FList == null)
      refresh();
    // Relies on FList being a java.util.ArrayList and returns -1 when Prop is not in it.
    result = ((java.util.ArrayList) FList).indexOf(Prop);
    return result;
  }
  /**
   * Same match rule as exists, returning the first matching position, or -1 when none matches or
   * the list is empty.
   */
  public final int indexOf(String Key, TSBGoogleDrivePropertyVisibility Visibility){
    int result;
    
    result = 0;
    if (FList == null)
      refresh();
    {
      int tempVar = FList.getCount() - 1;
      int i = 0;
      if (tempVar >= i)
          do
              if ((system.fpc_unicodestr_compare_equal((((TElGoogleDriveProperty) FList.getItem(i)).getKey()), Key)==0) && (Visibility.fpcOrdinal() == ((TElGoogleDriveProperty) FList.getItem(i)).getVisibility().fpcOrdinal()))
              {
                result = i;
                return result;
              }
          while (tempVar >= ++i);
    }
    result = -1;
    return result;
  }
  public final void refresh(){
    TElJsonObject Data;

    
    Data = null;
    // Clearing first frees the old items, so references previously taken from getItem should not
    // be used after a refresh.
    clear();
    Data = getStorage().propertyList(FOwner.getID(), FETag, "kind,etag,items(etag,key,kind,value,visibility)");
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
  /**
   * Returns the value of the property matching key and visibility; indexOf refreshes the list when
   * needed. When none matches it throws a property-not-found error, reusing result only to name
   * the visibility in the message.
   */
  public final String valueByKey(String Key, TSBGoogleDrivePropertyVisibility Visibility){
    String result;
    int Index;

    
    result = "";
    Index = 0;
    Index = indexOf(Key, Visibility);
    if (Index >= 0)
      result = ((TElGoogleDriveProperty) FList.getItem(Index)).getValue();
    else
    {
      // Ordinal 0 is named "private" and 1 "public", and any other ordinal "unknown"; for example
      // a missing key "x" with ordinal 1 yields a message with "x" and "public".
      switch (Visibility.fpcOrdinal())
      {
        case 0:
          result = "private";
          break;
        case 1:
          result = "public";
          break;
        default:
          result = "unknown";
      }
      throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_PROPERTY_NOT_FOUND,"Property with key \"%s\" and visibility \"%s\" could not be found",Key, result);
    }
    return result;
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
  public TElGoogleDriveProperties() {}


}
