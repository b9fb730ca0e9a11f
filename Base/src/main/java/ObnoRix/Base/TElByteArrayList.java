package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A list of byte arrays.
 */
public class TElByteArrayList extends TObject
{
	protected final java.util.ArrayList<byte[]> FItems = new java.util.ArrayList<byte[]>();

	public TElByteArrayList()
	{
		super();
	}

	/**
	 * Appends Item and returns its index.
	 */
	public int add(byte[] Item)
	{
		FItems.add(Item);
		return FItems.size() - 1;
	}

	public void insert(int Index, byte[] Item)
	{
		FItems.add(Index, Item);
	}

	public void delete(int Index)
	{
		FItems.remove(Index);
	}

	public void clear()
	{
		FItems.clear();
	}

	public int getCount()
	{
		return FItems.size();
	}

	public byte[] getItem(int Index)
	{
		return FItems.get(Index);
	}

	public void setItem(int Index, byte[] Item)
	{
		FItems.set(Index, Item);
	}

	/**
	 * The index of the first item with the same content as Item, or -1.
	 */
	public int indexOf(byte[] Item)
	{
		for (int i = 0; i < FItems.size(); i++)
			if (SBUtils.compareContent(FItems.get(i), Item))
				return i;
		return -1;
	}
}
