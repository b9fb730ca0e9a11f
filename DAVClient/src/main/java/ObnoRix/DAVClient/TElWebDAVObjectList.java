/*
 * Keeps an ordered list of TElWebDAVStorageObject items that it owns. Only this class and
 * same-package code can add to it, and callers read items by index. clear frees every item and
 * empties the list; Destroy calls clear and then frees the list.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElWebDAVObjectList extends TObject
{
  protected ArrayList FList = new ArrayList();
  
  /**
   * Ownership passes to the list, so O is freed by clear or Destroy and must not be added twice.
   */
  protected final void add(TElWebDAVStorageObject O)
  {
    FList.add(O);
  }
  
  public final TElWebDAVStorageObject getObject(int Index)
  {
    TElWebDAVStorageObject result = null;
    result = ((TElWebDAVStorageObject)(FList.getItem(Index)));
    return result;
  }
  
  public final int getCount()
  {
    int result = 0;
    result = FList.getCount();
    return result;
  }
  
  public void Destroy()
  {
    this.clear();
    {
      Object[] ref = new Object[1];
      ref[0] = FList;
      SBUtils.freeAndNil(ref);
      FList = (ArrayList)ref[0];
    }
    super.Destroy();
  }
  
  public final void clear()
  {
    int I = 0;
    TElWebDAVStorageObject O = null;
    I = -1;
    final int ForLimit0 = FList.getCount() - 1;
    if (ForLimit0 >= 0)
    {
      do
      {
        I++;
        O = ((TElWebDAVStorageObject)(FList.getItem(I)));
        {
          Object[] ref = new Object[1];
          ref[0] = O;
          SBUtils.freeAndNil(ref);
          O = (TElWebDAVStorageObject)ref[0];
        }
      }
      while (!(I == ForLimit0));
    }
    // The frees above go through a local copy and leave freed objects in the list slots, so this
    // clear is needed before the list can be read or refilled.
    FList.clear();
  }
}
