package ObnoRix.XML;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * Prefixes and the namespace URIs they stand for, as XPath queries and the components that
 * write namespaced elements use them. Each prefix is held once; the empty prefix is the default
 * namespace.
 */
public class TElXMLNamespaceMap extends TObject
{
	protected ArrayList<String> FPrefixes = new ArrayList<String>();
	protected ArrayList<String> FURIs = new ArrayList<String>();

	protected final int indexOfPrefix(String Prefix)
	{
		return FPrefixes.indexOf(Prefix == null ? "" : Prefix);
	}

	/**
	 * Maps Prefix to URI; a prefix already in the map is mapped anew.
	 */
	public final void addNamespace(String Prefix, String URI)
	{
		int i = indexOfPrefix(Prefix);
		if (i >= 0)
			FURIs.set(i, URI == null ? "" : URI);
		else
		{
			FPrefixes.add(Prefix == null ? "" : Prefix);
			FURIs.add(URI == null ? "" : URI);
		}
	}

	/**
	 * Adds the entries of Map; with Replace unset, prefixes already in this map keep their URI.
	 */
	public final void add(TElXMLNamespaceMap Map, boolean Replace)
	{
		if (Map == null)
			return;
		for (int i = 0; i < Map.getCount(); i++)
			if (Replace || indexOfPrefix(Map.getPrefix(i)) < 0)
				addNamespace(Map.getPrefix(i), Map.getURI(i));
	}

	/**
	 * Takes Prefix out of the map; a prefix that isn't in it changes nothing.
	 */
	public final void removeNamespace(String Prefix)
	{
		int i = indexOfPrefix(Prefix);
		if (i >= 0)
		{
			FPrefixes.remove(i);
			FURIs.remove(i);
		}
	}

	public final void clear()
	{
		FPrefixes.clear();
		FURIs.clear();
	}

	/**
	 * The URI of Prefix; "" for a prefix that isn't in the map.
	 */
	public final String findNamespace(String Prefix)
	{
		int i = indexOfPrefix(Prefix);
		return i >= 0 ? FURIs.get(i) : "";
	}

	/**
	 * The first prefix that stands for URI; "" when none does.
	 */
	public final String findPrefix(String URI)
	{
		int i = FURIs.indexOf(URI == null ? "" : URI);
		return i >= 0 ? FPrefixes.get(i) : "";
	}

	public final int getCount()
	{
		return FPrefixes.size();
	}

	public final String getPrefix(int Index)
	{
		return FPrefixes.get(Index);
	}

	public final String getURI(int Index)
	{
		return FURIs.get(Index);
	}
}
