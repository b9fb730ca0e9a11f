/*
 * Holds an ordered list of TElXMLInclude objects that it owns. delete and clear free each stored
 * include before removing it, and Destroy clears the list before freeing the underlying ArrayList.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLIncludeList extends TObject 
{
	protected ArrayList FIncludes;
	
	public TElXMLIncludeList()
	{
		FIncludes = new ArrayList();
	}
	
	public final int getCount()
	{
		int result = 0;
		result = FIncludes.getCount();
		return result;
	}
	
	public final TElXMLInclude getInclude(int Index)
	{
		TElXMLInclude result = null;
		if ((Index < 0) || (Index >= getCount()) )
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		result = ((TElXMLInclude)FIncludes.getItem(Index));
		return result;
	}

	public void Destroy()
	{
		clear();
		Object[] tempRef = new Object[]{FIncludes};
		SBUtils.freeAndNil(tempRef);
		FIncludes = (ArrayList)tempRef[0];
		super.Destroy();
	}
	
	public final int add(TElXMLInclude AInclude)
	{
		int result = 0;
		// A null include is not stored, and -1 is returned instead of an index.
		if (AInclude == null)  
			result = -1;
		else
			result = FIncludes.add(AInclude);
		return result;
	}
	
	public final void insert(int Index, TElXMLInclude AInclude)
	{
		// Unlike add and delete, no null or index check is done here.
		FIncludes.insert(Index, AInclude);
	}
	
	public final void delete(int Index)
	{
		if ((Index < 0) || (Index >= getCount()) )
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		if (FIncludes.getItem(Index) != null)
			((TElXMLInclude)FIncludes.getItem(Index)).Free();
		FIncludes.removeAt(Index);
	}

	public final void clear()
	{
		// With an empty list, stop is -1 and the loop does not run.
		for (int i = 0, stop = FIncludes.getCount() - 1; i <= stop; i++)
		{
			if (FIncludes.getItem(i) != null)
				((TElXMLInclude)FIncludes.getItem(i)).Free();
			FIncludes.setItem(i, null);
		}
		FIncludes.clear();
	}

}
