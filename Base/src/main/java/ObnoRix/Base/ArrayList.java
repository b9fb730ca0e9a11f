package ObnoRix.Base;

import java.util.Collection;

import org.freepascal.rtl.TObject;

/**
 * The parts' list of objects: a java.util.ArrayList with the indexed accessors of a Pascal
 * list. Adding an object returns its index. The list owns nothing; freeing the items is up to
 * the caller.
 */
public class ArrayList extends java.util.ArrayList<Object>
{
	public ArrayList()
	{
		super();
	}

	public ArrayList(int capacity)
	{
		super(capacity);
	}

	public ArrayList(Collection items)
	{
		super(items);
	}

	/**
	 * Appends Item and returns its index.
	 */
	public int add(TObject Item)
	{
		super.add(Item);
		return size() - 1;
	}

	/**
	 * Appends Item and returns its index.
	 */
	public int add_2(Object Item)
	{
		super.add(Item);
		return size() - 1;
	}

	public void insert(int Index, Object Item)
	{
		super.add(Index, Item);
	}

	public int getCount()
	{
		return size();
	}

	public Object getItem(int Index)
	{
		return get(Index);
	}

	public void setItem(int Index, Object Item)
	{
		set(Index, Item);
	}

	/**
	 * Puts the byte array Value at Index.
	 */
	public void setArrays(int Index, byte[] Value)
	{
		set(Index, Value);
	}

	public void removeAt(int Index)
	{
		remove(Index);
	}
}
