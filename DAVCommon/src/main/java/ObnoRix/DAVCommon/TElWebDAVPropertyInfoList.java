/*
 * Keeps an ordered list of property-info objects and finds one by namespace and name. Destroy
 * frees every item still held and then the list itself, so items added here become owned by it.
 * clear and remove only take items out of the list; they do not free them.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

public class TElWebDAVPropertyInfoList extends org.freepascal.rtl.TObject
{
  protected ArrayList FList;
  
  public TElWebDAVPropertyInfoList()
  {
    super();
    FList = new ArrayList();
  }
  
  public final int getCount()
  {
    int result = 0;
    result = FList.getCount();
    return result;
  }
  
  public final TElWebDAVPropertyInfo getItem( int Index )
  {
    TElWebDAVPropertyInfo result = null;
    result = ( TElWebDAVPropertyInfo) FList.getItem( Index );
    return result;
  }
  
  public void Destroy()
  {
    int i = 0;
    for( i = 0; i <= FList.getCount()-1; i++ )
    {
      (( TElWebDAVPropertyInfo) FList.getItem( i )).Free();
    }
    Object[] Obj = new Object[1];
    Obj[0] = FList;
    SBUtils.freeAndNil( Obj );
    FList = (ArrayList) Obj[0];
    super.Destroy();
  }
  
  public final void clear()
  {
    FList.clear();
  }
  
  public final void add( TElWebDAVPropertyInfo PropInfo )
  {
    FList.add( PropInfo );
  }
  
  public final void remove( TElWebDAVPropertyInfo PropInfo )
  {
    FList.remove( PropInfo );
  }
  
  /**
   * Scans from index 0 and returns the first item whose namespace and name both compare equal,
   * since the compare helper yields 0 on equality. Returns null when nothing matches or the list
   * is empty.
   */
  public final TElWebDAVPropertyInfo find( String NS, String Name )
  {
    TElWebDAVPropertyInfo result = null;
    int i = 0;
    result = null;
    for( i = 0; i <= getCount()-1; i++ )
    {
      if( org.freepascal.rtl.system.fpc_unicodestr_compare_equal( getItem( i ).getNS(), NS ) == 0 && org.freepascal.rtl.system.fpc_unicodestr_compare_equal( getItem( i ).getName(), Name ) == 0 )
      {
        result = getItem( i );
        return result;
      }
    }
    return result;
  }
}
