package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;

/**
 * Base of the items of a ds:KeyInfo element (key values, X.509 data, retrieval and agreement
 * methods, other child nodes): each reads itself from, and writes itself as, one child node.
 */
public abstract class TElXMLKeyInfoItem extends TObject
{
	protected abstract void loadFromXML(TElXMLDOMNode Element);

	/**
	 * The node the item writes (null when it writes none); it belongs to Document.
	 */
	protected abstract TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter);
}
