/*
 * Keeps an ordered ArrayList of Override entries and owns them. add skips null entries and returns
 * -1 for them, getOverride and delete check the index, and delete and clear Free each entry they
 * remove. Destroy clears the entries before freeing the list itself.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElOfficeOpenXMLOverrideList extends TObject
{
	
	protected ArrayList FOverrides = new ArrayList();
	
	public final int getCount()
	{
		int result = 0;
		result = FOverrides.getCount();
		return result;
	}
	public final TElOfficeOpenXMLOverride getOverride(int Index)
	{
		TElOfficeOpenXMLOverride result = null;
		// Valid indexes run from 0 to Count-1; with Count 3, index 3 throws INDEX_OUT_OF_BOUNDS.
		if ((Index < 0) || (getCount() <= Index))
		 throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		result = (TElOfficeOpenXMLOverride)FOverrides.getItem(Index);
		return result;
	}
	public void Destroy()
	{
		// Entries are freed while the list still exists, and only then is the list freed and
		// nilled.
		clear();
		Object objs[] = new Object[1];
		objs[0] = FOverrides;
		SBUtils.freeAndNil(objs);
		FOverrides = (ArrayList)objs[0];
		super.Destroy();
	}
	public final int add(TElOfficeOpenXMLOverride AOverride)
	{
		int result = 0;
		// A null entry leaves the list unchanged and returns -1; otherwise the result is the
		// position ArrayList.add reports.
		if (AOverride == null)
			result = -1;
		else 
		  result = FOverrides.add(AOverride);
		return result;
	}
	public final void insert(int Index, TElOfficeOpenXMLOverride AOverride)
	{
		// Index range handling is left to ArrayList.insert here.
		FOverrides.insert(Index, AOverride);
	}
	public final void delete(int Index)
	{
		if ((Index < 0) || (getCount() <= Index))
  			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		((TElOfficeOpenXMLOverride)FOverrides.getItem(Index)).Free();
		FOverrides.removeAt(Index);
	}
	public final void clear()
	{
		int i = 0;
    	for (i = 0; i <= (FOverrides.getCount()-1); i++) {
      		((TElOfficeOpenXMLOverride)FOverrides.getItem(i)).Free();
      		// Each slot is nulled after its entry is freed, and the list is emptied after the
      		// loop.
      		FOverrides.setItem(i, null);
    	}
    	FOverrides.clear();
	}
	

	

}
