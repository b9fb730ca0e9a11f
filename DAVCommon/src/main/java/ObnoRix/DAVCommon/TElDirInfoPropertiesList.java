package ObnoRix.DAVCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

/**
 * Owns its items: clear and Destroy free every TElDirInfoProperty still held, so an item must not
 * sit in two lists or be freed by the caller as well.
 */
public class TElDirInfoPropertiesList extends TSBBaseObject
{
    
    protected ArrayList FList;
    
    //  Returns the subproperty with the given index. Returns null in case of
    //   out-of-range
    //  
    //  @param   Index index of subproperty to retrieve
    //   @return  the value of the subproperty with the given index
    public final TElDirInfoProperty getSubProperty(int Index)
    {
        TElDirInfoProperty result = null;
        // A negative index or one at or past the count gives null instead of an exception.
        if ((Index < 0) || (FList.getCount() <= Index))
        {
            result = null;
        }
        else
        {
            result = (TElDirInfoProperty) FList.getItem(Index);
        }
        return result;
    }
    
    //  Returns the number of subproperties in the property
    //  
    //  @return the number of subproperties in the property
    public final int getSubPropertyCount()
    {
        int count = 0;
        
        int result = 0;
        result = FList.getCount();
        return result;
    }

    //  Checks whether the property is single (contains exactly one
    //   subproperty)
    //  
    //  @return true if the property is single, false otherwise
    public final boolean getIsSingle() {
    	boolean result = false;

    	// Both an empty list and a multi-valued one count as not single.
    	if (FList.getCount() != 1)
    	  result = false;
    	else
    	  result = true;
    	return result;
      }
    
    //  Returns the single subproperty of the list. Returns null in
    //   case if the list does not contain precisely one subproperty
    //  
    //  @return the single subproperty of the list
    public final TElDirInfoProperty getSingleProperty() {
    	TElDirInfoProperty result = null;

    	if (FList.getCount() != 1) {
    	  result = null;
    	}
    	else {
    	  result = (TElDirInfoProperty) FList.getItem(0);
    	}
    	return result;
      }

    
    @Override
    public void Destroy() {
    	int i = 0;

    	// Items are freed before the list itself, since after freeAndNil FList can no longer reach
    	// them.
    	for (i = 0; i <= (FList.getCount() - 1); i++) {
    	  ((TElDirInfoProperty) FList.getItem(i)).Free();
    	}
    	// freeAndNil works through a one-element array so it can write the cleared reference back
    	// into FList.
    	Object[] ref = new Object[] { FList };
    	SBUtils.freeAndNil(ref);
    	FList = (ArrayList) ref[0];

    	super.Destroy();
    }
    
    //  Clears the property list
    public final void clear() {
    	int i = 0;

    	for (i = 0; i <= (FList.getCount() - 1); i++) {
    	  ((TElDirInfoProperty) FList.getItem(i)).Free();
    	}
    	// Items are freed first and the list emptied afterwards, so no freed item stays reachable
    	// through FList.
    	FList.clear();
      }
    
    //  Adds a subproperty to the property
    //  
    //  @param   Prop subproperty to add
    public final void add(TElDirInfoProperty Prop) {
    	FList.add(Prop);
      }

    //  Inserts a subproperty to the property at the given index
    //  
    //  @param   Index index of the subproperty to insert
    //   @param   Prop subpropert object to insert at the given index
    public final void insert(int Index, TElDirInfoProperty Prop) {
    	// Unlike remove, the index is passed to the list without a range check here.
    	FList.insert(Index, Prop);
      }

    //  Removes a subproperty with the given index from the list. If index
    //   is out of range, no subproperty is removed
    //  
    //  @param   Index index of the subproperty to remove
    public final void remove(int Index) {
    	if ((Index < 0) || (FList.getCount() <= Index)) {
    	  //  nothing
    	}
    	else {
    	  // The removed item is only unlinked, not freed, so it is left to the caller.
    	  FList.removeAt(Index);
    	}
      }
    
    public TElDirInfoPropertiesList() {
		super();
		FList = new ArrayList();
	}

}
