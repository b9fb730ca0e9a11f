/*
 * Keeps an ordered list of TElASMessageError items together with an overall disposition modifier
 * and status. add appends a new item and, when asked, lets a dmError or dmFailure entry raise that
 * summary. clear, delete and Destroy free the items they remove, so the list owns its entries.
 * assign rebuilds the list from fresh copies of another list's items and then takes over that
 * list's summary. Lookups work by position, by object or by error code.
 */
package ObnoRix.EDI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElASMessageErrorList extends TSBBaseObject
{
	/**
	 * Owns its items; each one is freed when removed through clear, delete or Destroy.
	 */
	protected ArrayList FList;
	protected TSBASDispositionModifier FModifier;
	protected TSBASDispositionStatus FStatus;
	
	public final int getCount()
	{
		int result = 0;
		result = FList.getCount();
		return result;
	}
	
	public final TElASMessageError getItem(int Index)
	{
		TElASMessageError result = null;
		result = (TElASMessageError) FList.getItem(Index);
		return result;
	}
	
	/**
	 * Copies Value's contents into the item already at Index rather than storing Value, so the
	 * caller keeps ownership of Value.
	 */
	public final void setItem(int Index, TElASMessageError Value)
	{
		((TElASMessageError) FList.getItem(Index)).assign(Value);
	}
	
	/**
	 * An empty list starts with modifier dmWarning and status dsProcessed, the same values that
	 * clear restores.
	 */
	public TElASMessageErrorList()
	{
		FList = new ArrayList();
		FModifier = TSBASDispositionModifier.dmWarning;
		FStatus = TSBASDispositionStatus.dsProcessed;
	}
	
	@Override
	public void Destroy()
	{
		// The items are freed first, while FList can still reach them, before the list object
		// itself is freed.
		clear();
		{
			Object[] a = new Object[1];
			a[0] = FList;
			SBUtils.freeAndNil(a);
			FList = (ArrayList) a[0];
		}
		super.Destroy();
	}
	
	/**
	 * Returns the new item's index from FList.add. With Adjust, dmError raises the modifier only
	 * when its ordinal is currently 0. dmFailure always sets the modifier to dmFailure and the
	 * status to dsFailed. Any other modifier leaves both unchanged. For example, on a fresh list,
	 * add with dmFailure and Adjust true gives modifier dmFailure and status dsFailed.
	 */
	public final int add(int ACode, String ASummary, String ADescription, TSBASDispositionModifier AModifier, boolean Adjust)
	{
		int result = 0;
		result = FList.add(new TElASMessageError(ACode, ASummary, ADescription, AModifier));
		if (Adjust)
		{
			switch (AModifier)
			{
				case dmError : 
				{
					if (FModifier.fpcOrdinal() == 0)
						FModifier = TSBASDispositionModifier.dmError;
					break;
				}
				
				case dmFailure : 
				{
					FModifier = TSBASDispositionModifier.dmFailure;
					FStatus = TSBASDispositionStatus.dsFailed;
					break;
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Clears this list, then builds new items from each source item's code, summary, description
	 * and modifier. The adjustments made by add are then overwritten with the source's own
	 * modifier and status, so the result matches the source even when its summary was set
	 * directly.
	 */
	public final void assign(TElASMessageErrorList Source)
	{
		int I = 0;
		TElASMessageError Error = null;
		clear();
		int stop5 = Source.FList.getCount() - 1;
		for (I = 0; I <= stop5; I++)
		{
			Error = (TElASMessageError) Source.FList.getItem(I);
			add(Error.FCode, Error.FSummary, Error.FDescription, Error.FModifier, true);
		}
		FModifier = Source.FModifier;
		FStatus = Source.FStatus;
		Error = null;
	}
	
	/**
	 * Each slot is set to null before its item is freed, so the list never holds a freed item.
	 * Afterwards the summary goes back to dmWarning and dsProcessed.
	 */
	public final void clear()
	{
		int I = 0;
		TElASMessageError Item = null;
		int stop6 = FList.getCount() - 1;
		for (I = 0; I <= stop6; I++)
		{
			Item = (TElASMessageError) FList.getItem(I);
			FList.setItem(I, null);
			{
				Object[] a = new Object[1];
				a[0] = Item;
				SBUtils.freeAndNil(a);
				Item = (TElASMessageError) a[0];
			}
		}
		FList.clear();
		FModifier = TSBASDispositionModifier.dmWarning;
		FStatus = TSBASDispositionStatus.dsProcessed;
	}
	
	/**
	 * Removes the entry first, then frees the removed item; the summary modifier and status are
	 * not recomputed.
	 */
	public final void delete(int Index)
	{
		TElASMessageError Error = null;
		Error = (TElASMessageError) FList.getItem(Index);
		FList.removeAt(Index);
		{
			Object[] a = new Object[1];
			a[0] = Error;
			SBUtils.freeAndNil(a);
			Error = (TElASMessageError) a[0];
		}
	}
	
	/**
	 * Returns null on an empty list instead of indexing; last does the same.
	 */
	public final TElASMessageError first()
	{
		TElASMessageError result = null;
		if (FList.getCount() != 0)
			result = (TElASMessageError) FList.getItem(0);
		else
			result = null;
		return result;
	}
	
	public final int indexOf(TElASMessageError Error)
	{
		int result = 0;
		result = FList.indexOf(Error);
		return result;
	}
	
	/**
	 * A linear scan returns the position of the first item whose code matches, or -1 when none
	 * does; for codes [5, 7, 5] and Code 5 it returns 0.
	 */
	public final int indexOf(int Code)
	{
		int result = 0;
		int I = 0;
		int stop7 = FList.getCount() - 1;
		for (I = 0; I <= stop7; I++)
		{
			if (((TElASMessageError) FList.getItem(I)).getCode() == Code)
			{
				result = I;
				return result;
			}
		}
		result = -1;
		return result;
	}
	
	public final TElASMessageError last()
	{
		TElASMessageError result = null;
		if (FList.getCount() != 0)
			result = (TElASMessageError) FList.getItem(FList.getCount() - 1);
		else
			result = null;
		return result;
	}
	
	/**
	 * The order is defined by TMessageErrorComparer.
	 */
	public final void sort()
	{
		FList.sort(new TMessageErrorComparer());
	}
	
	public TSBASDispositionModifier getModifier()
	{
		TSBASDispositionModifier result = TSBASDispositionModifier.dmWarning;
		result = FModifier;
		return result;
	}
	
	/**
	 * Sets the summary directly, without looking at the items; setStatus below works the same way.
	 */
	public void setModifier(TSBASDispositionModifier value)
	{
		FModifier = value;
	}
	
	public TSBASDispositionStatus getStatus()
	{
		TSBASDispositionStatus result = TSBASDispositionStatus.dsProcessed;
		result = FStatus;
		return result;
	}
	
	public void setStatus(TSBASDispositionStatus value)
	{
		FStatus = value;
	}
}
