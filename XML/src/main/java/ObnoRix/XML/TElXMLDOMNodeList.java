package ObnoRix.XML;

import org.freepascal.rtl.TObject;

/**
 * A live list of the children of a node: every call reads the current children, so the list
 * follows changes to the tree. A list made with a name holds only the children of that name
 * ("*" stands for any), with a namespace URI only those in that namespace too. A list made to
 * own its node frees the node with itself.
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
		if (FByNamespace)
			return Node.getNodeType() == 1 && FNamespaceURI.equals(Node.getNamespaceURI())
					&& ("*".equals(FName) || FName.equals(Node.getLocalName()));
		return "*".equals(FName) || FName.equals(Node.getNodeName());
	}

	public final int getLength()
	{
		if (!FByNamespace && "*".equals(FName))
			return FNode == null || FNode.getLastChild() == null ? 0 : FNode.getLastChild().getRelativeIndex() + 1;
		int result = 0;
		if (FNode != null)
			for (TElXMLDOMNode n = FNode.getFirstChild(); n != null; n = n.getNextSibling())
				if (matches(n))
					result++;
		return result;
	}

	/**
	 * The node at Index among those of the list, or null past the end.
	 */
	public final TElXMLDOMNode getItem(int Index)
	{
		if (!FByNamespace && "*".equals(FName) && FNode != null)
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
			for (TElXMLDOMNode n = FNode.getFirstChild(); n != null; n = n.getNextSibling())
				if (matches(n))
				{
					if (Index == 0)
						return n;
					Index--;
				}
		return null;
	}
}
