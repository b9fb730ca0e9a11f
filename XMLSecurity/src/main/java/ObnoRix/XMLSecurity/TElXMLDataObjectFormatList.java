/*
 * Keeps an ordered list of data object formats and frees every item it removes. add returns the
 * new index, or -1 for null. getDataObjectFormat and delete reject indices outside 0..getCount()-1
 * with error 724995.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLDataObjectFormatList extends TObject
{
	public final int getCount()
	{
		int result = 0;
		result = FDataObjectFormats.getCount();
		return result;
	}
	
	
	public final TElXMLDataObjectFormat getDataObjectFormat(int Index)
	{
		TElXMLDataObjectFormat result = null;
		if ((Index < 0) || (getCount() <= Index))
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
	
		result = (TElXMLDataObjectFormat)FDataObjectFormats.getItem(Index);
		return result;
	}
	
	
	/**
	 * Items are freed through clear before the backing list itself is freed and the field set to
	 * null.
	 */
	public void Destroy()
	{
		clear();
		Object[] objs = new Object[]{FDataObjectFormats};
		SBUtils.freeAndNil(objs);
		FDataObjectFormats = (ArrayList)objs[0];
		super.Destroy();
	}
	
	
	public final int add(TElXMLDataObjectFormat ADataObjectFormat)
	{
		int result = 0;
		if (ADataObjectFormat == null)
		{
			result = -1;
		}
		else
		
		{
			result = FDataObjectFormats.add(ADataObjectFormat);
		}
		
		return result;
	}
	
	
	public final void insert(int Index, TElXMLDataObjectFormat ADataObjectFormat)
	{
		// There is no null or range check here, so the behaviour on a bad Index is whatever
		// ArrayList.insert does.
		FDataObjectFormats.insert(Index, ADataObjectFormat);
	}
	
	
	public final void delete(int Index)
	{
		if ((Index < 0) || (getCount() <= Index))
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
	
		((TElXMLDataObjectFormat)FDataObjectFormats.getItem(Index)).Free();
		// The item is removed after Free, so later items move down one place. For example,
		// deleting index 0 of 2 leaves the former index 1 at 0.
		FDataObjectFormats.removeAt(Index);
	}
	
	
	public final void clear()
	{
		int i = 0;
		// last is -1 for an empty list, so the loop is skipped and only the final clear runs.
		int last = FDataObjectFormats.getCount() - 1;
		for (i = 0; i <= last; i++)
		{
			((TElXMLDataObjectFormat)FDataObjectFormats.getItem(i)).Free();
			// The slot is nulled after Free, so no freed item stays reachable through the list
			// before it is cleared.
			FDataObjectFormats.setItem(i, null);
		}
	
		(FDataObjectFormats).clear();
	}
	
	protected ArrayList FDataObjectFormats = new ArrayList();
}
