/*
 * Keeps an owned, ordered list of TElWebDAVErrorResponse objects. Only this class and same-package
 * code can add to it; callers read the entries by index. clear and Destroy both free every entry,
 * and Destroy also frees the list.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElWebDAVErrorList extends TObject
{
  protected ArrayList FList = new ArrayList();
  
  /**
   * The list takes ownership of O, which is later freed by clear or Destroy, so the same object
   * must not be added twice.
   */
  protected final void add(TElWebDAVErrorResponse O)
  {
    FList.add(O);
  }
  
  public final TElWebDAVErrorResponse getObject(int Index)
  {
    TElWebDAVErrorResponse result = null;
    result = ((TElWebDAVErrorResponse)(FList.getItem(Index)));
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
    int I = 0;
    TElWebDAVErrorResponse O = null;
    I = -1;
    final int ForLimit0 = FList.getCount() - 1;
    if (ForLimit0 >= 0)
    {
      do
      {
        I++;
        O = ((TElWebDAVErrorResponse)(FList.getItem(I)));
        {
          Object[] ref = new Object[1];
          ref[0] = O;
          SBUtils.freeAndNil(ref);
          O = (TElWebDAVErrorResponse)ref[0];
        }
      }
      while (!(I == ForLimit0));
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
   * Freeing through the local O leaves the list slots pointing at freed objects, so FList.clear()
   * must follow to drop them; the list can then be refilled.
   */
  public final void clear()
  {
    int I = 0;
    TElWebDAVErrorResponse O = null;
    I = -1;
    final int ForLimit0 = FList.getCount() - 1;
    if (ForLimit0 >= 0)
    {
      do
      {
        I++;
        O = ((TElWebDAVErrorResponse)(FList.getItem(I)));
        {
          Object[] ref = new Object[1];
          ref[0] = O;
          SBUtils.freeAndNil(ref);
          O = (TElWebDAVErrorResponse)ref[0];
        }
      }
      while (!(I == ForLimit0));
    }
    FList.clear();
  }
}
