/*
 * Holds the text of a single AssertionIDRef element. loadFromXML always clears the old value and
 * then copies the element's text content, and saveToXML writes that text back as an AssertionIDRef
 * element in the SAML 2.0 assertion namespace.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLAssertionIDRefElement extends TElSAMLAssertionType
{

	/**
	 * Releases the stored text; both clear and Destroy run it.
	 */
	private final void cleanup()
	{

		String[] sa1 = new String[1];
		system.fpc_initialize_array_unicodestring(sa1, 0);
		sa1[0] = FValue;
		SBUtils.releaseString(sa1);
		FValue = sa1[0];
	}


 
	protected String FValue;
	
	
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
			// Only the local name is checked, so an AssertionIDRef element from any namespace is
			// accepted; any other name raises EElSAMLError.
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AssertionIDRef") == 0)
			{
				clear();
				FXMLElement = Element;
				FValue = Element.getTextContent();
			}
			else
			
				throw new EElSAMLError(725009, "Invalid XML element.");
		}
		else
		
			throw new EElSAMLError(725003, "No XML element available.");
	}

	// Serializes the class into a XMLNode element.
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;


		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "AssertionIDRef");
		result.setTextContent(FValue);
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


}
