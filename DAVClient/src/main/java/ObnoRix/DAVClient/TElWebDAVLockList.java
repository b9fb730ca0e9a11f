/*
 * Keeps an ordered list of WebDAV locks that it owns, and builds a request If header by joining
 * each lock's header fragment. merge and clone_2 add clones rather than the source locks, so each
 * list frees only its own entries. remove drops an entry without freeing it, and the caller then
 * owns the removed lock.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.TElWebDAVLock;

import org.freepascal.rtl.system;

public class TElWebDAVLockList extends TSBBaseObject
{
  protected ArrayList FList = new ArrayList();
  
  public final TElWebDAVLock getLockByIndex(int Idx)
  {
    TElWebDAVLock result = null;
    result = ((TElWebDAVLock)(FList.getItem(Idx)));
    return result;
  }
  
  public final int getLockCount()
  {
    int result = 0;
    result = FList.getCount();
    return result;
  }
  
  /**
   * Joins each lock's getToIfHeader() in list order with no separator. For example, locks giving
   * "A" and "B" yield "AB", and an empty list yields "".
   */
  public final String getIfHeader()
  {
    String result = "";
    int index = 0;
    result = "";
    index = -1;
    final int ForLimit0 = this.getCount() - 1;
    if (ForLimit0 >= 0)
    {
      do
      {
        index++;
        {
          String[] ref = new String[1];
          system.fpc_initialize_array_unicodestring(ref, 0);
          ref[0] = result;
          system.fpc_unicodestr_concat(ref, result, getLockByIndex(index).getToIfHeader());
          result = ref[0];
        }
      }
      while (!(index == ForLimit0));
    }
    return result;
  }
  
  /**
   * Every lock still in the list is freed, so locks taken out earlier with remove are not touched.
   */
  public void Destroy()
  {
    TElWebDAVLock o = null;
    int index = 0;
    index = -1;
    final int ForLimit0 = FList.getCount() - 1;
    if (ForLimit0 >= 0)
    {
      do
      {
        index++;
        o = ((TElWebDAVLock)(FList.getItem(index)));
        {
          Object[] ref = new Object[1];
          ref[0] = o;
          SBUtils.freeAndNil(ref);
          o = (TElWebDAVLock)ref[0];
        }
      }
      while (!(index == ForLimit0));
    }
    {
      Object[] ref = new Object[1];
      ref[0] = FList;
      SBUtils.freeAndNil(ref);
      FList = (ArrayList)ref[0];
    }
    super.Destroy();
  }
  
  /**
   * ForLimit0 is fixed before the loop, so merging a list into itself clones only the original
   * entries and doubles its size. The locks in List stay owned by List.
   */
  public final void merge(TElWebDAVLockList List)
  {
    int index = 0;
    index = -1;
    final int ForLimit0 = List.getCount() - 1;
    if (ForLimit0 >= 0)
    {
      do
      {
        index++;
        add((TElWebDAVLock)(Object)List.getLockByIndex(index).clone_2());
      }
      while (!(index == ForLimit0));
    }
  }
  
  /**
   * Returns a new list of cloned locks in the same order, so freeing either list does not affect
   * the other.
   */
  public TElWebDAVLockList clone_2()
  {
    TElWebDAVLockList result = null;
    int index = 0;
    result = new TElWebDAVLockList();
    index = -1;
    final int ForLimit0 = this.getCount() - 1;
    if (ForLimit0 >= 0)
    {
      do
      {
        index++;
        result.add((TElWebDAVLock)(Object)getLockByIndex(index).clone_2());
      }
      while (!(index == ForLimit0));
    }
    return result;
  }
  
  public final void add(TElWebDAVLock Lock)
  {
    FList.add(Lock);
  }
  
  /**
   * The lock is only removed from the list, not freed; the caller becomes responsible for freeing
   * it.
   */
  public final void remove(TElWebDAVLock Lock)
  {
    FList.remove(Lock);
  }
  
  public final int getCount()
  {
    int result = 0;
    result = getLockCount();
    return result;
  }
  
  /**
   * Same value as getIfHeader; the whole list contributes through the name each lock also exposes,
   * getToIfHeader.
   */
  public final String getToIfHeader()
  {
    String result = "";
    result = getIfHeader();
    return result;
  }
}
