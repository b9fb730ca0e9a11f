/*
 * Collects the items of one FETCH response line under a message ID and keeps them in the order
 * they were added. The line owns its items: clear frees each one before installing an empty array,
 * and Destroy calls clear. getByName and getItems do a linear scan for the first matching name.
 * copyFrom rebuilds fresh items from the source's names and raw values, so two lines never share
 * an item.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElIMAPFetchResponseLine extends TObject
{
	protected int FID;

	protected TElIMAPFetchResponseItem[] FItems;

	public final int getCount()
	{
		int result = 0;
		result = (FItems == null ? 0 : FItems.length);
		return result;
	}

	public TElIMAPFetchResponseLine(int ID)
	{
		super();
		FID = ID;

	}

	public void Destroy()
	{
		this.clear();
		super.Destroy();
	}

	public final void add(TElIMAPFetchResponseItem Item)
	{
		int Index = 0;
		Index = (FItems == null ? 0 : FItems.length);
		// The array grows by exactly one slot per call, so n adds copy the array n times.
		FItems = (TElIMAPFetchResponseItem[])system.fpc_setlength_dynarr_generic(FItems, new TElIMAPFetchResponseItem[Index + 1], false, true);
	FItems[Index] = Item;
		return;
	}

	public final TElIMAPFetchResponseItem get(int Index)
	{
		TElIMAPFetchResponseItem result = null;
		// No range check is done here, so an index outside 0..getCount()-1 raises Java's array
		// exception.
		result = FItems[Index];
		return result;
	}

	public final TElIMAPFetchResponseItem getByName(String Name)
	{
		TElIMAPFetchResponseItem result = null;
		int Index = 0;
		result = null;
		// The scan returns the first match, and null when nothing matches or the line is empty.
		for(int stop = ((FItems == null ? 0 : FItems.length) - 1), _i = 0; _i <= stop; _i++)
		{
			Index = _i;
			if (SBStrUtils.stringEquals(Name, FItems[Index].getName(), true))
			{
				result = FItems[Index];
				break;
			}
		}
		return result;
	}

	public final void copyFrom(TElIMAPFetchResponseLine Source)
	{
		int Index = 0;
		TElIMAPFetchResponseItem SrcItem = null;
		// Clearing first frees the old items, so they are not mixed with the copied ones.
		this.clear();
		FID = Source.getID();
		for(int stop = (Source.getCount() - 1), _i = 0; _i <= stop; _i++)
		{
			Index = _i;
			SrcItem = Source.get(Index);
			// Only the name and the raw value are carried over into the new item.
			this.add(new TElIMAPFetchResponseItem(SrcItem.getName(), SrcItem.getRawValue()));
		}
		return;
	}

	public final void clear()
	{
		int Index = 0;
		for(int stop = ((FItems == null ? 0 : FItems.length) - 1), _i = 0; _i <= stop; _i++)
		{
			Index = _i;
		{
		    // freeAndNil takes a one-element array, and the nil it leaves is written back into the
		    // slot.
		    Object[] TempObj = new Object[] { FItems[Index] };
		    SBUtils.freeAndNil(TempObj); 
		    FItems[Index] = (TElIMAPFetchResponseItem)TempObj[0]; 
		};
			;
		}
		// An empty array rather than null, although getCount accepts either.
		FItems = new TElIMAPFetchResponseItem[0];
		return;
	}

	public int getID()
	{
		int result = 0;
		result = FID;
		return result;
	}

	public final TElIMAPFetchResponseItem getItems(String Name)
	{
		TElIMAPFetchResponseItem result = null;
		result = this.getByName(Name);
		return result;
	}

	public TElIMAPFetchResponseLine()
	{
		super();
	}
}
