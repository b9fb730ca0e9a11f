package ObnoRix.Base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A list of strings, each with an object: a java.util.ArrayList of the strings, the objects kept
 * alongside. Strings of the form name=value are read by name. Compares ignore case unless case
 * sensitive is set. A sorted list keeps its strings in order, finds them by binary search and
 * ignores the adding of a string it holds already; inserting into or setting a string of a sorted
 * list is an error. The text is the strings, each ended by CRLF.
 */
public class TElStringList extends java.util.ArrayList<Object>
{
	protected final java.util.ArrayList<Object> FObjects = new java.util.ArrayList<Object>();

	protected boolean FSorted;

	protected boolean FCaseSensitive;

	public TElStringList()
	{
		super();
	}

	protected final int compareStrings(String S1, String S2)
	{
		return FCaseSensitive ? S1.compareTo(S2) : S1.compareToIgnoreCase(S2);
	}

	public int getCount()
	{
		return size();
	}

	public String getString(int Index)
	{
		return (String)get(Index);
	}

	public void setString(int Index, String S)
	{
		if (FSorted)
			throw new EObnoRixError("Operation not allowed on sorted list");
		set(Index, S);
	}

	public Object getObject(int Index)
	{
		return FObjects.get(Index);
	}

	public void setObject(int Index, Object O)
	{
		FObjects.set(Index, O);
	}

	public boolean getSorted()
	{
		return FSorted;
	}

	public void setSorted(boolean Value)
	{
		if (Value && !FSorted)
			sort();
		FSorted = Value;
	}

	public void setCaseSensitive(boolean Value)
	{
		if (Value != FCaseSensitive)
		{
			FCaseSensitive = Value;
			if (FSorted)
				sort();
		}
	}

	public int add(String S)
	{
		return addObject(S, null);
	}

	/**
	 * Adds S with O and returns its index. A sorted list puts it in order; if it holds S
	 * already, nothing is added and the index of the held string is returned.
	 */
	public int addObject(String S, Object O)
	{
		int result;
		if (FSorted)
		{
			int[] Index = new int[1];
			if (find(S, Index))
				return Index[0];
			result = Index[0];
		}
		else
			result = size();
		super.add(result, S);
		FObjects.add(result, O);
		return result;
	}

	public void insert(int Index, String S)
	{
		insertObject(Index, S, null);
	}

	public void insertObject(int Index, String S, Object O)
	{
		if (FSorted)
			throw new EObnoRixError("Operation not allowed on sorted list");
		super.add(Index, S);
		FObjects.add(Index, O);
	}

	/**
	 * Removes the string at Index with its object.
	 */
	@Override
	public Object remove(int Index)
	{
		FObjects.remove(Index);
		return super.remove(Index);
	}

	public void removeAt(int Index)
	{
		remove(Index);
	}

	/**
	 * Brackets a batch of changes. The list sends no change notifications, so there is nothing to
	 * hold back.
	 */
	public void beginUpdate()
	{
	}

	public void endUpdate()
	{
	}

	@Override
	public void clear()
	{
		super.clear();
		FObjects.clear();
	}

	/**
	 * Sorts the strings by the list's compare.
	 */
	public void sort()
	{
		sort(new Comparator<Object>()
		{
			@Override
			public int compare(Object S1, Object S2)
			{
				return compareStrings((String)S1, (String)S2);
			}
		});
	}

	/**
	 * Sorts the strings by Comparer, which is handed two strings; each string keeps its object
	 * and equal strings keep their order.
	 */
	@Override
	public void sort(Comparator<? super Object> Comparer)
	{
		Integer[] Order = new Integer[size()];
		for (int I = 0; I < Order.length; I++)
			Order[I] = I;
		Arrays.sort(Order, (I1, I2) -> Comparer.compare(get(I1), get(I2)));
		Object[] Strings = toArray();
		Object[] Objects = FObjects.toArray();
		for (int I = 0; I < Order.length; I++)
		{
			set(I, Strings[Order[I]]);
			FObjects.set(I, Objects[Order[I]]);
		}
	}

	/**
	 * Looks S up and returns whether it is there. Index[0] gets its index; when S is missing, the
	 * index where a sorted list would hold it, or the count in an unsorted list.
	 */
	public boolean find(String S, int[] Index)
	{
		if (!FSorted)
		{
			int I = indexOf(S);
			Index[0] = I >= 0 ? I : size();
			return I >= 0;
		}
		int L = 0;
		int H = size();
		while (L < H)
		{
			int M = (L + H) >>> 1;
			if (compareStrings(getString(M), S) < 0)
				L = M + 1;
			else
				H = M;
		}
		Index[0] = L;
		return (L < size()) && (compareStrings(getString(L), S) == 0);
	}

	public int indexOf(String S)
	{
		if (FSorted)
		{
			int[] Index = new int[1];
			return find(S, Index) ? Index[0] : -1;
		}
		for (int I = 0; I < size(); I++)
			if (compareStrings(getString(I), S) == 0)
				return I;
		return -1;
	}

	/**
	 * The index of the first string whose object is O itself, -1 when there is none.
	 */
	public int indexOfObject(Object O)
	{
		for (int I = 0; I < FObjects.size(); I++)
			if (FObjects.get(I) == O)
				return I;
		return -1;
	}

	/**
	 * The part of the string before the first '=', empty when there is none.
	 */
	public String name(int Index)
	{
		String S = getString(Index);
		int P = S.indexOf('=');
		return P >= 0 ? S.substring(0, P) : "";
	}

	/**
	 * The part of the string after the first '=', empty when there is none.
	 */
	public String value(int Index)
	{
		String S = getString(Index);
		int P = S.indexOf('=');
		return P >= 0 ? S.substring(P + 1) : "";
	}

	/**
	 * The value of the first string named Name, empty when there is none.
	 */
	public String value(String Name)
	{
		int I = indexOfName(Name);
		return I >= 0 ? value(I) : "";
	}

	public int indexOfName(String Name)
	{
		for (int I = 0; I < size(); I++)
		{
			String S = getString(I);
			int P = S.indexOf('=');
			if ((P >= 0) && (compareStrings(S.substring(0, P), Name) == 0))
				return I;
		}
		return -1;
	}

	public String getText()
	{
		StringBuilder result = new StringBuilder();
		for (Object S : this)
			result.append((String)S).append("\r\n");
		return result.toString();
	}

	/**
	 * Makes a string of each line of Value; lines end with CRLF, LF or CR.
	 */
	public void setText(String Value)
	{
		clear();
		int Start = 0;
		int Len = Value == null ? 0 : Value.length();
		while (Start < Len)
		{
			int P = Start;
			while ((P < Len) && (Value.charAt(P) != '\r') && (Value.charAt(P) != '\n'))
				P++;
			add(Value.substring(Start, P));
			if ((P < Len) && (Value.charAt(P) == '\r'))
				P++;
			if ((P < Len) && (Value.charAt(P) == '\n'))
				P++;
			Start = P;
		}
	}

	/**
	 * Sets the text from the rest of Stream, read as UTF-8.
	 */
	public void loadFromStream(TElStream Stream)
	{
		byte[][] Data = new byte[1][];
		int Len = SBStreams.streamRead(Stream, Data, 0, (int)Math.max(0, Stream.getLength() - Stream.getPosition()));
		String S = SBUtils.getStringUTF8(Data[0], 0, Len);
		if (S.startsWith("\uFEFF"))
			S = S.substring(1);
		setText(S);
	}

	/**
	 * Writes the text to Stream in UTF-8.
	 */
	public void saveToStream(TElStream Stream)
	{
		byte[] Data = getText().getBytes(StandardCharsets.UTF_8);
		Stream.write(Data, 0, Data.length);
	}

	/**
	 * Makes this list hold the strings and objects of Source.
	 */
	public void assign(TElStringList Source)
	{
		clear();
		for (int I = 0; I < Source.size(); I++)
			addObject(Source.getString(I), Source.getObject(I));
	}

	/**
	 * Like assign, but each object is copied by its clone_2 method, so the lists share none;
	 * an object without one is shared.
	 */
	public void assignDeep(TElStringList Source)
	{
		clear();
		for (int I = 0; I < Source.size(); I++)
			addObject(Source.getString(I), cloneObject(Source.getObject(I)));
	}

	protected static Object cloneObject(Object O)
	{
		if (O == null)
			return null;
		Method Clone;
		try
		{
			Clone = O.getClass().getMethod("clone_2");
		}
		catch (NoSuchMethodException e)
		{
			return O;
		}
		try
		{
			return Clone.invoke(O);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			throw new IllegalStateException(t);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
