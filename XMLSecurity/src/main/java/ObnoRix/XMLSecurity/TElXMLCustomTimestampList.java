/*
 * Keeps an ordered list of timestamp elements and frees each element it drops. add refuses null
 * with -1, while insert adds without a null check. delete, clear and Destroy call Free on the
 * items they remove.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLCustomTimestampList extends TObject
{
	public final int getCount()
	{
		int result = 0;
		result = FTimestamps.getCount();
		return result;
	}
	
	
	public TElXMLCustomTimestamp getTimestamp(int Index)
	{
		TElXMLCustomTimestamp result = null;
		// Valid indices run from 0 to getCount()-1. For example, with 3 items an Index of 3 throws
		// error 724995.
		if ((Index < 0) || (getCount() <= Index))
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
	
		result = (TElXMLCustomTimestamp)FTimestamps.getItem(Index);
		return result;
	}
	
	
	/**
	 * clear must run first, because it frees each item by reading it through FTimestamps before
	 * that list is itself freed.
	 */
	public void Destroy()
	{
		clear();
		Object[] objs = new Object[]{FTimestamps};
		SBUtils.freeAndNil(objs);
		FTimestamps = (ArrayList)objs[0];
		super.Destroy();
	}
	
	
	public int add(TElXMLCustomTimestamp ATimestamp)
	{
		int result = 0;
		// Null is refused with -1 instead of being stored, so a caller can tell a rejected add
		// from any real index.
		if (ATimestamp == null)
		{
			result = -1;
		}
		else
		
		{
			result = FTimestamps.add(ATimestamp);
		}
		
		return result;
	}
	
	
	public void insert(int Index, TElXMLCustomTimestamp ATimestamp)
	{
		FTimestamps.insert(Index, ATimestamp);
	}
	
	
	public final void delete(int Index)
	{
		if ((Index < 0) || (getCount() <= Index))
		{
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
	
		((TElXMLCustomTimestamp)FTimestamps.getItem(Index)).Free();
		// The item was freed just above, and removeAt then shifts the later items down one place.
		FTimestamps.removeAt(Index);
	}
	
	
	public final void clear()
	{
		int i = 0;
		int last = FTimestamps.getCount() - 1;
		// last is -1 for an empty list, so the loop body is skipped.
		for (i = 0; i <= last; i++)
		{
			((TElXMLCustomTimestamp)FTimestamps.getItem(i)).Free();
			// Each slot is nulled after Free so that the list holds no freed element before its
			// final clear.
			FTimestamps.setItem(i, null);
		}
	
		(FTimestamps).clear();
	}
	
	protected ArrayList FTimestamps = new ArrayList();
}
