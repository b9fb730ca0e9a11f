/*
 * Represents the SAML metadata AdditionalMetadataLocation element. loadFromXML checks the
 * element's local name and requires a namespace attribute, which it keeps in FNamespace. saveToXML
 * creates a new element in the SAML 2.0 metadata namespace carrying that attribute. getURI takes
 * the location from the element's text value.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

// Additional metadata location element.
public class TElSAMLAdditionalMetadataLocationElement extends TElSAMLElement
{

	// Namespace.
	protected String FNamespace;

	/**
	 * Shared by Destroy and clear, so both release the stored namespace string.
	 */
	private void cleanup()
	{
		String[] NamespaceRef = {FNamespace};
		SBUtils.releaseString(NamespaceRef);
		FNamespace = NamespaceRef[0];
	}

	@Override
	public void Destroy()
	{
		cleanup();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		cleanup();
		super.clear();
	}

	/**
	 * A null element throws 725003, while a wrong local name or a missing namespace attribute
	 * throws 725009. clear runs before the new element is stored, so earlier values are dropped.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Attr  = null;
		if (Element != null)
		{
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AdditionalMetadataLocation") == 0)
			{
				this.clear();
				this.FXMLElement = Element;
				Attr = Element.getAttributes().getNamedItem("namespace");
				if (Attr == null)
					throw new EElSAMLError(725009, "Invalid XML element.");
				FNamespace = ((TElXMLDOMAttr)Attr).getValue();
			}
			else
				throw new EElSAMLError(725009, "Invalid XML element.");
		}
		else
			throw new EElSAMLError(725003, "No XML element available.");
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result  = null;
		// The element is created under the SAML 2.0 metadata namespace URI.
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "AdditionalMetadataLocation");
		result.setAttribute("namespace", FNamespace);
		return result;
	}

	public String get_Namespace()
	{
		return FNamespace;
	}

	public void set_Namespace(String propValue)
	{
		FNamespace = propValue;
	}

	// Location URI.
	public final String getURI()
	{
		String result  = "";
		// Read through the inherited getTextValue, not from a field of this class.
		result = getTextValue();
		return result;
	}

	public TElSAMLAdditionalMetadataLocationElement()
	{
		super();
		// Starts as the empty string, so saveToXML writes an empty attribute when no namespace has
		// been loaded or set.
		FNamespace = SBStrUtils.EmptyString;
	}

}
