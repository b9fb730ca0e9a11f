/*
 * Owning list of mailbox infos. add appends by growing the array one slot at a time, and get
 * indexes it directly. clear frees every item and then installs an empty array, and Destroy calls
 * clear.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElIMAPMailBoxesList extends TObject
{
	protected TElIMAPMailBoxInfo[] FItems;

	public final int getCount()
	{
		int result = 0;
		result = (FItems == null ? 0 : FItems.length);
		return result;
	}

	public void Destroy()
	{
		this.clear();
		super.Destroy();
	}

	public final void add(TElIMAPMailBoxInfo Item)
	{
		int Index = 0;
		Index = (FItems == null ? 0 : FItems.length);
		// One reallocation and copy per add.
		FItems = (TElIMAPMailBoxInfo[])system.fpc_setlength_dynarr_generic(FItems, new TElIMAPMailBoxInfo[Index + 1], false, true);
	FItems[Index] = Item;
		return;
	}

	public final TElIMAPMailBoxInfo get(int Index)
	{
		TElIMAPMailBoxInfo result = null;
		// An index outside 0..getCount()-1 raises Java's array exception.
		result = FItems[Index];
		return result;
	}

	public final void clear()
	{
		int Index = 0;
		for(int stop = ((FItems == null ? 0 : FItems.length) - 1), _i = 0; _i <= stop; _i++)
		{
			Index = _i;
		{
		    Object[] TempObj = new Object[] { FItems[Index] };
		    SBUtils.freeAndNil(TempObj); 
		    FItems[Index] = (TElIMAPMailBoxInfo)TempObj[0]; 
		};
			;
		}
		// Empty rather than null, although getCount accepts either.
		FItems = new TElIMAPMailBoxInfo[0];
		return;
	}
}
