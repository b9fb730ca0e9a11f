package ObnoRix.XML;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * The attributes of an element, in the order they were read or added. An attribute added to
 * the list gets the element as its owner; the element frees its attributes with itself.
 */
public class TElXMLDOMNamedNodeMap extends ArrayList
{
	protected TElXMLDOMElement FOwnerElement;

	public TElXMLDOMNamedNodeMap(TElXMLDOMElement aOwnerElement)
	{
		super();
		FOwnerElement = aOwnerElement;
	}

	/**
	 * Appends an attribute and makes the element its owner.
	 */
	@Override
	public int add(TObject Item)
	{
		if (Item instanceof TElXMLDOMAttr)
			((TElXMLDOMAttr) Item).fOwnerElement = FOwnerElement;
		return super.add(Item);
	}

	public final int getLength()
	{
		return size();
	}

	@Override
	public TElXMLDOMNode getItem(int Index)
	{
		return (TElXMLDOMNode) get(Index);
	}

	public final TElXMLDOMNode getItem_2(int Index)
	{
		return (TElXMLDOMNode) get(Index);
	}

	/**
	 * The attribute of qualified name Name, or null.
	 */
	public final TElXMLDOMNode getNamedItem(String Name)
	{
		for (int i = 0; i < size(); i++)
			if (getItem(i).getNodeName().equals(Name))
				return getItem(i);
		return null;
	}

	/**
	 * The attribute of namespace NamespaceURI and local name LocalName, or null. An attribute
	 * written without a prefix is taken to be in its element's namespace when no attribute of
	 * that namespace itself matches.
	 */
	public final TElXMLDOMNode getNamedItemNS(String NamespaceURI, String LocalName)
	{
		String ns = NamespaceURI == null ? "" : NamespaceURI;
		TElXMLDOMNode plain = null;
		for (int i = 0; i < size(); i++)
		{
			TElXMLDOMNode a = getItem(i);
			if (!a.getLocalName().equals(LocalName))
				continue;
			if (ns.equals(a.getNamespaceURI()))
				return a;
			if (plain == null && a.getNamespaceURI().length() == 0 && a.getPrefix().length() == 0 && FOwnerElement != null
					&& ns.equals(FOwnerElement.getNamespaceURI()))
				plain = a;
		}
		return plain;
	}
}
