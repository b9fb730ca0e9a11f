/*
 * Holds parsed principals in an ArrayList and owns them. clear frees every stored principal and
 * then empties the list. Destroy calls clear before freeing the list itself. Items can only be
 * added through the protected add.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElWebDAVPrincipalList extends TObject
{
	protected ArrayList FList = new ArrayList();
	protected final void add(TElWebDAVPrincipal O)
	{
		FList.add(O);
	}

	public final TElWebDAVPrincipal getObject(int Index)
	{
		TElWebDAVPrincipal result = null;
		result = (TElWebDAVPrincipal) FList.getItem(Index);
		return result;
	}

	public final int getCount()
	{
		int result = 0;
		result = FList.getCount();
		return result;
	}

	public void Destroy()
	{
		clear();
		Object[] listHolder = new Object[1];
		listHolder[0] = FList;
		SBUtils.freeAndNil(listHolder);
		FList = (ArrayList) listHolder[0];
		super.Destroy();
	}

	/**
	 * On an empty list last is -1, so the loop is skipped and only the clear runs.
	 */
	public final void clear()
	{
		int index = 0;
		TElWebDAVPrincipal item = null;
		int last = FList.getCount() - 1;
		index = 0;
		if (last >= index)
		{
			index--;
			do
			{
				index++;
				item = (TElWebDAVPrincipal) FList.getItem(index);
				Object[] itemHolder = new Object[1];
				itemHolder[0] = item;
				SBUtils.freeAndNil(itemHolder);
				item = (TElWebDAVPrincipal) itemHolder[0];
			} while (!(last == index));
		}
		((java.util.ArrayList) FList).clear();
	}

}
