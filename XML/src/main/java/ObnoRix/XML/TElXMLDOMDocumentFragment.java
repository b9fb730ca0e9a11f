/*
 * A fragment keeps a child list of its own but has no markup: writing it writes only its children,
 * and parsing reads nothing except on reload, when the children are reloaded.
 */
package ObnoRix.XML;

/**
 * A node that holds children without being written itself: writing it writes its children.
 */
public class TElXMLDOMDocumentFragment extends TElXMLDOMNode
{
	protected TElXMLDOMNode fFirstChild;
	protected TElXMLDOMNode fLastChild;

	protected TElXMLDOMDocumentFragment(TElXMLDOMDocument aOwner)
	{
		super(aOwner);
	}

	@Override
	public int getNodeType()
	{
		return 11;
	}

	@Override
	public String getLocalName()
	{
		return "#document-fragment";
	}

	@Override
	public TElXMLDOMNode getFirstChild()
	{
		return fFirstChild;
	}

	@Override
	public TElXMLDOMNode getLastChild()
	{
		return fLastChild;
	}

	@Override
	protected void setFirstChild(TElXMLDOMNode Node)
	{
		fFirstChild = Node;
	}

	@Override
	protected void setLastChild(TElXMLDOMNode Node)
	{
		fLastChild = Node;
	}

	@Override
	protected void clearChilds()
	{
		super.clearChilds();
		fFirstChild = null;
		fLastChild = null;
	}

	@Override
	protected boolean parseFromStream(short aMethod, boolean aReload)
	{
		// A first parse returns false, since there is no markup to match; on reload the result is
		// whether reloading the children succeeded.
		return aReload && reloadChildrenFromStream(aMethod);
	}

	@Override
	protected void internalSaveToStream(short aMethod)
	{
		saveChildrenToStream(aMethod);
	}

	@Override
	public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument aCloneOwner)
	{
		TElXMLDOMDocumentFragment result = aCloneOwner.createDocumentFragment();
		// A shallow clone is an empty fragment; only Deep copies the children into the new owner.
		if (Deep)
			cloneChildren(result, aCloneOwner);
		return result;
	}
}
