package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * A list of entries a file system adapter listed; it owns them.
 */
public class TElVFSEntryInformationList extends TObject
{
	protected final ArrayList<TElVFSEntryInformation> FItems = new ArrayList<TElVFSEntryInformation>();

	public TElVFSEntryInformationList()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		for (TElVFSEntryInformation Item : FItems)
			Item.Free();
		FItems.clear();
		super.Destroy();
	}

	public int add(TElVFSEntryInformation Item)
	{
		FItems.add(Item);
		return FItems.size() - 1;
	}

	public int getCount()
	{
		return FItems.size();
	}

	public TElVFSEntryInformation getItem(int Index)
	{
		return FItems.get(Index);
	}

	/**
	 * Removes the entry at Index and frees it.
	 */
	public void remove(int Index)
	{
		FItems.remove(Index).Free();
	}
}
