/*
 * Keeps messages in the order added: add returns the new message's index, getMessage reads by that
 * index, and Destroy frees every message before emptying the list.
 */
package ObnoRix.Base;

import java.util.ArrayList;

/**
 * The messages of a TElDCAsyncState, which the list owns.
 */
public class TElDCMessageList extends TSBBaseObject
{
	protected final ArrayList<TElDCBaseMessage> FList = new ArrayList<TElDCBaseMessage>();

	public TElDCMessageList()
	{
		super();
	}

	public void Destroy()
	{
		for (TElDCBaseMessage M : FList)
			M.Free();
		FList.clear();
		super.Destroy();
	}

	public final int add(TElDCBaseMessage Message)
	{
		FList.add(Message);
		return FList.size() - 1;
	}

	public final int getCount()
	{
		return FList.size();
	}

	public final TElDCBaseMessage getMessage(int Index)
	{
		// An index outside 0 to getCount() - 1 makes ArrayList throw IndexOutOfBoundsException.
		return FList.get(Index);
	}
}
