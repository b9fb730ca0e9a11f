package ObnoRix.XML;

import java.util.Comparator;

/**
 * Orders nodes as they come in the document: a node before its attributes (in the order of the
 * element's attributes), those before its children. Nodes of different trees keep an order of
 * their own.
 */
public class TNodesSortFunc implements Comparator<Object>
{
	/**
	 * The node that precedes aNode on the way to the root: the owner element of an attribute,
	 * else the parent.
	 */
	static TElXMLDOMNode up(TElXMLDOMNode aNode)
	{
		if (aNode instanceof TElXMLDOMAttr)
			return ((TElXMLDOMAttr) aNode).getOwnerElement();
		return aNode.getParentNode();
	}

	static int depth(TElXMLDOMNode aNode)
	{
		int d = 0;
		for (TElXMLDOMNode n = up(aNode); n != null; n = up(n))
			d++;
		return d;
	}

	/**
	 * The place of aNode among the nodes that share its parent: attributes come first.
	 */
	static int rank(TElXMLDOMNode aNode)
	{
		if (aNode instanceof TElXMLDOMAttr)
		{
			TElXMLDOMElement e = ((TElXMLDOMAttr) aNode).getOwnerElement();
			return e == null ? -1 : e.getAttributes().indexOf(aNode) - e.getAttributes().getLength();
		}
		return aNode.getRelativeIndex();
	}

	public int compare(Object o1, Object o2)
	{
		TElXMLDOMNode a = (TElXMLDOMNode) o1;
		TElXMLDOMNode b = (TElXMLDOMNode) o2;
		if (a == b)
			return 0;
		int da = depth(a);
		int db = depth(b);
		while (da > db)
		{
			a = up(a);
			da--;
			if (a == b)
				return 1;
		}
		while (db > da)
		{
			b = up(b);
			db--;
			if (a == b)
				return -1;
		}
		while (up(a) != up(b))
		{
			a = up(a);
			b = up(b);
		}
		if (up(a) == null)
			return Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
		return Integer.compare(rank(a), rank(b));
	}
}
