/*
 * Keeps one string that is read from, and written back as, the text of an AssertionURIRef element
 * in the SAML 2.0 assertion namespace. loadFromXML accepts only an element with that local name,
 * while saveToXML builds a new element from the stored value.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLAssertionURIRefElement extends TElSAMLAssertionType 
{
	protected String FValue;

	private final void cleanup()
	{
		
		// Passing the field in a one-element array lets SBUtils.releaseString swap it, and the
		// value it leaves is written back to FValue.
		final String[] tmpref_FValue = new String[1];
		system.fpc_initialize_array_unicodestring(tmpref_FValue, 0);
		tmpref_FValue[0] = FValue;
		SBUtils.releaseString(tmpref_FValue);
		FValue = tmpref_FValue[0];
	}

	@Override
	public void Destroy() {
		cleanup();
		super.Destroy();
	}

	@Override
	public void clear() {
		cleanup();
		super.clear();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element) {
		if (Element != null) 
		{
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AssertionURIRef") == 0) 
			{
				// Clearing first releases the earlier value before the new text is stored.
				clear();
				FXMLElement = Element;
				FValue = Element.getTextContent();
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

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		// The Formatter argument is not used, and the element holds only the stored text.
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "AssertionURIRef");
		result.setTextContent(FValue);
		
		return result;
	}

	public String getValue()
	{
		return FValue;
	}

	public void setValue(String Value)
	{
		FValue = Value;
	}

}
