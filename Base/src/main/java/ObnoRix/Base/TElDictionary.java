package ObnoRix.Base;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.freepascal.rtl.TObject;

/**
 * Objects by key, the keys strings or byte arrays (compared by content), kept in the order they
 * were added. The dictionary owns nothing.
 */
public class TElDictionary extends TObject
{
	protected final LinkedHashMap<Object, TObject> FItems = new LinkedHashMap<Object, TObject>();

	public TElDictionary()
	{
		super();
	}

	protected static Object keyOf(byte[] Key)
	{
		return ByteBuffer.wrap(Key == null ? new byte[0] : Key.clone());
	}

	/**
	 * Adds Value under Key unless the key is there already; returns whether it was added.
	 */
	public boolean add(String Key, TObject Value)
	{
		return addKey(Key, Value);
	}

	public boolean add(byte[] Key, TObject Value)
	{
		return addKey(keyOf(Key), Value);
	}

	protected final boolean addKey(Object Key, TObject Value)
	{
		if (FItems.containsKey(Key))
			return false;
		FItems.put(Key, Value);
		return true;
	}

	/**
	 * The object under Key, null when there is none.
	 */
	public TObject getItem(String Key)
	{
		return FItems.get(Key);
	}

	public TObject getItem(byte[] Key)
	{
		return FItems.get(keyOf(Key));
	}

	/**
	 * Puts Value under Key, replacing what was there.
	 */
	public void setItem(String Key, TObject Value)
	{
		FItems.put(Key, Value);
	}

	public boolean tryGetValue(String Key, TObject[] Value)
	{
		Value[0] = FItems.get(Key);
		return FItems.containsKey(Key);
	}

	public boolean containsKey(String Key)
	{
		return FItems.containsKey(Key);
	}

	/**
	 * Drops the object under Key; returns whether there was one.
	 */
	public boolean remove(String Key)
	{
		boolean Found = FItems.containsKey(Key);
		FItems.remove(Key);
		return Found;
	}

	public void clear()
	{
		FItems.clear();
	}

	public int getCount()
	{
		return FItems.size();
	}

	/**
	 * The key added Index-th of those held, as a string.
	 */
	public String getStringKeys(int Index)
	{
		if ((Index < 0) || (Index >= FItems.size()))
			throw new IndexOutOfBoundsException("Index " + Index + " out of bounds for count " + FItems.size());
		Iterator<Object> Keys = FItems.keySet().iterator();
		for (int I = 0; I < Index; I++)
			Keys.next();
		Object Key = Keys.next();
		if (Key instanceof ByteBuffer)
			return SBUtils.stringOfBytes(((ByteBuffer)Key).array());
		return (String)Key;
	}
}
