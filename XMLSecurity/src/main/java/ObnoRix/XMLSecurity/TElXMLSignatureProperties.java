/*
 * Holds a ds:SignatureProperties element: an optional Id and a list of SignatureProperty objects
 * that this object owns. Loading checks the element and creates one property for each
 * SignatureProperty child. Saving writes the Id and then each property in list order, either
 * appended directly or through the formatter. clear frees every property in the list and Destroy
 * goes through clear, so anything passed to add becomes owned by this object.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A ds:SignatureProperties element: its Id and the SignatureProperty elements, which the list
 * frees.
 */
public class TElXMLSignatureProperties extends TElXMLCustomElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	/**
	 * Holds TElXMLProperty objects as untyped items, which are cast back on every read.
	 */
	protected ArrayList FProperties = new ArrayList();

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		// Each property is freed before the list is emptied; emptying the list alone would drop
		// the objects without freeing them.
		for (int i = 0; i < FProperties.getCount(); i++)
			((TElXMLProperty) FProperties.getItem(i)).Free();
		FProperties.clear();
		FID = SBXMLDefs.EmptyXMLString;
	}

	public final int add(TElXMLProperty Prop)
	{
		return FProperties.add(Prop);
	}

	public final int getCount()
	{
		return FProperties.getCount();
	}

	/**
	 * Throws EElXMLError for an index outside 0 to count-1; with two properties, index 2 fails.
	 */
	public final TElXMLProperty getPropery(int Index)
	{
		if (Index < 0 || Index >= FProperties.getCount())
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		return (TElXMLProperty) FProperties.getItem(Index);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		// The element passes when its local name matches and either its namespace is the XML-DSig
		// one or its prefix is "ds".
		if (!"SignatureProperties".equals(Element.getLocalName())
			|| (!SBXMLSec.xmlDSigNamespace.equals(Element.getNamespaceURI()) && !"ds".equals(Element.getPrefix())))
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
			if (Node instanceof TElXMLDOMElement && "SignatureProperty".equals(Node.getLocalName()))
			{
				TElXMLProperty Prop = new TElXMLProperty();
				// Adding before loading means a property whose load throws is still in the list,
				// so a later clear frees it.
				add(Prop);
				Prop.loadFromXML((TElXMLDOMElement) Node);
			}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(SBXMLSec.xmlDSigNamespace, "SignatureProperties");
		FXMLElement = result;
		if (FID != null && FID.length() > 0)
			result.setAttribStrings("Id", FID);
		// Without a formatter, each property builds its own element and that element is appended;
		// with a formatter, Formatter.appendElement places it.
		for (int i = 0; i < FProperties.getCount(); i++)
			if (Formatter == null)
				result.appendChild(getPropery(i).saveToXML(Document));
			else
				Formatter.appendElement(result, getPropery(i), Document);
		return result;
	}
}
