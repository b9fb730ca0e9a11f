/*
 * Models an XML-DSig Manifest: a reference list plus an optional Id and the DOM element it was
 * last loaded from or saved to. loadFromXML clears the state first, accepts only an element named
 * Manifest that is in the xmldsig namespace or carries a "ds" prefix, and adds a TElXMLReference
 * for each matching Reference child. saveToXML builds a fresh Manifest element, adds Id only when
 * it is non-empty, and emits each reference either directly or through a formatter.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLManifest extends TElXMLReferenceList 
{
	
	/**
	 * Not owned: clear and Destroy only drop this reference.
	 */
	protected TElXMLDOMElement FXMLElement;
	protected String FID = SBXMLDefs.EmptyXMLString;
	
	public TElXMLDOMElement getXMLElement()
	{
		return FXMLElement;
	}
	public void setXMLElement(TElXMLDOMElement Value)
	{
		FXMLElement = Value;
	}
	
	public String getID()
	{
		return FID;
	}
	public void setID(String Value)
	{
		FID = Value;
	}
	
	public void Destroy()
	{
		String[] ss = new String[] {FID};
		SBUtils.releaseString(ss);
		FID = ss[0];
		FXMLElement = null;
		super.Destroy();
	}
	
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FXMLElement = null;
	}
	
	public final boolean isEmpty()
	{
		boolean result = false;
		// A null Id counts as empty; the stored element plays no part in the result.
		result = (((FID == null) ? 0 : FID.length()) == 0) && getCount() <= 0;
		return result;
	}
	
	public final void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node = null;
		TElXMLReference Reference = null;
		clear();
		if (Element != null)
		{
			// The local name must match exactly, but either test passes the namespace check, so a
			// "ds" prefix bound to another URI is still accepted.
			if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Manifest") == 0) && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0 || system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") == 0))
			{
				FXMLElement = Element;
				Node = Element.getFirstChild();
				while (Node != null)
				{
					// node type 1 is an element node
					if ((Node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Reference") == 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0 || system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0))
					{
						Reference = new TElXMLReference();
						// The reference joins the list before its content is loaded, so an
						// exception from its loadFromXML leaves it in the list.
						add(Reference);
						Reference.loadFromXML((TElXMLDOMElement)Node);
					}
					// Text nodes and elements with other names are skipped without error.
					Node = Node.getNextSibling();
				}
			}
			else
				throw new EElXMLSecurityError(725009, "Invalid XML element.");
		}
		else
			throw new EElXMLSecurityError(725006, "No XML element available.");
	}
	
	public final TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		int i = 0;
		if (Document == null)
			throw new EElXMLSecurityError(725002, "No XML document available.");
		result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Manifest");
		FXMLElement = result;
		if (((FID == null) ? 0 : FID.length()) > 0)
			result.setAttribStrings("Id", FID);
		for (i = 0; i <= (getCount() - 1); i++)
		{
			if (Formatter == null)
				result.appendChild(getReference(i).saveToXML(Document));
			else
				Formatter.appendElement(result, getReference(i), Document);
		}
		return result;
	}
	
	
	public TElXMLManifest()
	{
		FXMLElement = null;
	}

}
