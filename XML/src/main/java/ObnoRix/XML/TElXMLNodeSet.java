package ObnoRix.XML;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * A list of nodes, as XPath selects them. The nodes stay their document's unless the set was
 * made to own them, in which case it frees them with itself.
 */
public class TElXMLNodeSet extends TObject
{
	protected ArrayList<TElXMLDOMNode> FNodes = new ArrayList<TElXMLDOMNode>();
	protected boolean FOwnsNodes;

	public TElXMLNodeSet(boolean OwnsNodes)
	{
		FOwnsNodes = OwnsNodes;
	}

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	/**
	 * Appends Node and returns its index.
	 */
	public final int add(TElXMLDOMNode Node)
	{
		FNodes.add(Node);
		return FNodes.size() - 1;
	}

	public final void insert(int Index, TElXMLDOMNode Node)
	{
		FNodes.add(Index, Node);
	}

	/**
	 * Takes the node at Index out of the set (and frees it when the set owns its nodes).
	 */
	public final void delete(int Index)
	{
		TElXMLDOMNode Node = FNodes.remove(Index);
		if (FOwnsNodes && Node != null)
			Node.Free();
	}

	public final void clear()
	{
		if (FOwnsNodes)
			for (TElXMLDOMNode Node : FNodes)
				if (Node != null)
					Node.Free();
		FNodes.clear();
	}

	public final int getCount()
	{
		return FNodes.size();
	}

	public final TElXMLDOMNode getNode(int Index)
	{
		return FNodes.get(Index);
	}

	/**
	 * The index of Node (compared by identity), or -1.
	 */
	public final int indexOf(TElXMLDOMNode Node)
	{
		for (int i = 0; i < FNodes.size(); i++)
			if (FNodes.get(i) == Node)
				return i;
		return -1;
	}

	public final boolean hasNode(TElXMLDOMNode Node)
	{
		return indexOf(Node) >= 0;
	}
}
