/*
 * Keeps a list of message part handler classes that can be added, counted, read by index and
 * removed; Destroy frees the list.
 */
package ObnoRix.MIME;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElRegisteredMessagePartHandlers extends TSBBaseObject
{
  protected ArrayList fList = new ArrayList();
  
  /**
   * fList goes through a one-element array so SBUtils.freeAndNil can free it and write the cleared
   * reference back.
   */
  public void Destroy()
  
  {
  	Object[] os = new Object[1];
  	os[0] = fList;
  	SBUtils.freeAndNil(os);
  	fList = (ArrayList) os[0];
  	super.Destroy();
  }
  
  public void addHandler(Class<? extends TElMessagePartHandler> hc)
  {
  	fList.add(hc);
  }
  
  public int getHandlersCount()
  {
  	int result = 0;
  	
  	result = fList.getCount();
  	return result;
  }
  
  public Class getHandlerClass(int Index)
  {
  	Class<? extends TElMessagePartHandler> result = null;
  	
  	result = (Class) fList.getItem(Index);
  	return result;
  }
  
  public void removeHandler(Class<? extends TElMessagePartHandler> hc)
  
  {
  		fList.remove(hc);
  }

  
  public TElRegisteredMessagePartHandlers()
  {
  	
  	
  }
}
