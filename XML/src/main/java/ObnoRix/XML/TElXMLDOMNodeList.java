package ObnoRix.XML;

import org.freepascal.rtl.TObject;

/**
 * A live list of the children of a node: every call reads the current children, so the list
 * follows changes to the tree. A list made with a name holds only the children of that name
 * ("*" stands for any), with a namespace URI only those in that namespace too. A list made to
 * own its node frees the node with itself. A deep list (the document's getElementsByTagName)
 * holds the matching elements among all descendants, in document order.
 */
public class TElXMLDOMNodeList extends TObject
{
	protected TElXMLDOMNode FNode;
	protected String FName;
	protected String FNamespaceURI;
	protected boolean FByNamespace;
	protected boolean FOwnNode;
	/** The node last returned, where a list of all children goes on from. */
	protected TElXMLDOMNode FLastItem;
	/** Descendants rather than children; only elements match. */
	protected boolean FDeep;

	public TElXMLDOMNodeList(TElXMLDOMNode aNode, boolean aOwnNode)
	{
		this(aNode, "*", aOwnNode);
	}

	public TElXMLDOMNodeList(TElXMLDOMNode aNode, String aName, boolean aOwnNode)
	{
		FNode = aNode;
		FName = aName;
		FNamespaceURI = "";
		FByNamespace = false;
		FOwnNode = aOwnNode;
	}

	public TElXMLDOMNodeList(TElXMLDOMNode aNode, String aNSURI, String aName, boolean aOwnNode)
	{
		this(aNode, aName, aOwnNode);
		FNamespaceURI = aNSURI == null ? "" : aNSURI;
		FByNamespace = true;
	}

	@Override
	public void Destroy()
	{
		if (FOwnNode && FNode != null)
			FNode.Free();
		FNode = null;
		super.Destroy();
	}

	protected final boolean matches(TElXMLDOMNode Node)
	{
		if (FDeep && Node.getNodeType() != 1)
			return false;
		if (FByNamespace)
			return Node.getNodeType() == 1 && FNamespaceURI.equals(Node.getNamespaceURI())
					&& ("*".equals(FName) || FName.equals(Node.getLocalName()));
		return "*".equals(FName) || FName.equals(Node.getNodeName());
	}

	/** The node after n among those the list walks: the next child, or in a deep list the next descendant. */
	protected final TElXMLDOMNode following(TElXMLDOMNode n)
	{
		if (FDeep && n.getFirstChild() != null)
			return n.getFirstChild();
		for (; n != null && n != FNode; n = n.getParentNode())
			if (n.getNextSibling() != null)
				return n.getNextSibling();
		return null;
	}

	public final int getLength()
	{
		if (!FByNamespace && !FDeep && "*".equals(FName))
			return FNode == null || FNode.getLastChild() == null ? 0 : FNode.getLastChild().getRelativeIndex() + 1;
		int result = 0;
		if (FNode != null)
			for (TElXMLDOMNode n = FNode.getFirstChild(); n != null; n = following(n))
				if (matches(n))
					result++;
		return result;
	}

	/**
	 * The node at Index among those of the list, or null past the end.
	 */
	public final TElXMLDOMNode getItem(int Index)
	{
		if (!FByNamespace && !FDeep && "*".equals(FName) && FNode != null)
		{
			// the children know their index, so the walk starts at the node last returned
			TElXMLDOMNode n = FLastItem != null && FLastItem.getParentNode() == FNode ? FLastItem : FNode.getFirstChild();
			while (n != null && n.getRelativeIndex() < Index)
				n = n.getNextSibling();
			while (n != null && n.getRelativeIndex() > Index)
				n = n.getPreviousSibling();
			FLastItem = n;
			return n != null && n.getRelativeIndex() == Index ? n : null;
		}
		if (FNode != null && Index >= 0)
			for (TElXMLDOMNode n = FNode.getFirstChild(); n != null; n = following(n))
				if (matches(n))
				{
					if (Index == 0)
						return n;
					Index--;
				}
		return null;
	}
}
