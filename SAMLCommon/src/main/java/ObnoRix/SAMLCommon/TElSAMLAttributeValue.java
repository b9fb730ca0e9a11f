/*
 * Represents one SAML AttributeValue as raw inner XML text plus an optional type string.
 * loadFromXML copies both out of the element, and saveToXML writes them into a new
 * assertion-namespace element. clear and Destroy release both strings.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLAttributeValue extends TElSAMLElement
{
	protected String FValue;
	protected String FContentType;
	
	private void cleanup()
	{
		String[] tempVar = new String[] {FValue};
		SBUtils.releaseString(tempVar);
		FValue = tempVar[0];
		String[] tempVar2 = new String[] {FContentType};
		SBUtils.releaseString(tempVar2);
		FContentType = tempVar2[0];
	}
	
	public void Destroy()
	{
		cleanup();
		super.Destroy();
	}
	
	public void clear()
	{
		cleanup();
		super.clear();
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element != null)
		{
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AttributeValue") == 0)
			{
				this.clear();
				FXMLElement = Element;
				// Inner XML is kept as it stands, so nested markup survives a load and save, being
				// set back through setInnerXML.
				FValue = Element.getInnerXML();
				// The type is read from the XMLSchema namespace, the same namespace saveToXML
				// writes it to.
				FContentType = Element.getAttributeNS("http://www.w3.org/2001/XMLSchema", "type");
			}
			else
			{
				throw new EElSAMLError(725009, "Invalid XML element.");
			}
		}
		else
		{
			throw new EElSAMLError(725003, "No XML element available.");
		}
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "AttributeValue");
		result.setInnerXML(FValue);
		// The type attribute is left out when the content type is null or empty, so a value loaded
		// without one is saved without one.
		if ((FContentType != null) && (FContentType.length() > 0)) {
			result.setAttributeNS("http://www.w3.org/2001/XMLSchema", "type", FContentType);
		}
		return result;
	}
	
	public String getValue()
	{
		String result = "";
		result = FValue;
		return result;
	}
	
	public void setValue(String value)
	{
		FValue = value;
	}
	
	public String getContentType()
	{
		String result = "";
		result = FContentType;
		return result;
	}
	
	public void setContentType(String value)
	{
		FContentType = value;
	}
}
