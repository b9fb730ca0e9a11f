/*
 * Holds the start-key-generation element of a manifest entry's encryption data: a generation name
 * and an optional key size. loadFromXML clears the object, checks that the element is
 * start-key-generation in the manifest namespace, then reads both attributes. saveToXML creates
 * the element, writes key-size only when it is not negative, and always writes the name. The
 * setters raise the inherited modified flag.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOpenOfficeXMLManifestStartKeyGeneration  extends TElOfficeOpenXMLElement
	
{

	
	
	/**
	 * -1 means no key size. The constructor, clear and an unparsable attribute all give -1, and
	 * saveToXML then leaves key-size out.
	 */
	int FKeySize;
	
	
	public final void setKeySize(int Value)
	{
		FKeySize = Value;
		super.FModified = true;
	}
	
	
	String  FStartKeyGenerationName = SBXMLDefs.EmptyXMLString/* string */;
	
	public final void setStartKeyGenerationName(String Value)
	{
		FStartKeyGenerationName = Value;
		super.FModified = true;
	}
	
	
	 public TElOpenOfficeXMLManifestStartKeyGeneration(){
		 super();
		 FKeySize = -1;}

	public void Destroy()
	{
		String[] stringtempRef_FStartKeyGenerationName = new String[]{FStartKeyGenerationName};
		SBUtils.releaseString(stringtempRef_FStartKeyGenerationName);
		FStartKeyGenerationName = stringtempRef_FStartKeyGenerationName[0];
		super.Destroy();
		return;
	}

	 /**
	  * Restores the values the constructor sets, with key size -1 and an empty name.
	  */
	 public void clear()
	{
		super.clear();
		FKeySize = -1;
		FStartKeyGenerationName = SBXMLDefs.EmptyXMLString;
		return;
	}

	 public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing first means a rejected element leaves this object empty.
		clear();

		if (Element != null)
		{
			if ((!(Element instanceof TElXMLDOMElement)) || (0 != (system.fpc_unicodestr_compare_equal((((TElXMLDOMNode) Element).getLocalName()), ("start-key-generation"))))
			|| (0 != (system.fpc_unicodestr_compare_equal((((TElXMLDOMNode) Element).getNamespaceURI()), ("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0")))))
				throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");

			FXMLElement = Element;
			// The default is -1, so a missing key-size attribute reads back as absent and a later
			// save does not write it.
			FKeySize = SBStrUtils.strToIntDef(SBOfficeXMLCore.getManifestAttribute(Element, "key-size"), -1);
			FStartKeyGenerationName = SBOfficeXMLCore.getManifestAttribute(Element, "start-key-generation-name");
		}
		else
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");

		return;
	}

	 /**
	  * FXMLElement is rebound to the new element. A null Document throws a general error rather
	  * than a parse error.
	  */
	 public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result;

		result = null;

		if (Document != null)
		{
			result = ((TElXMLDOMDocument) Document).createElementNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("start-key-generation")) ;
			FXMLElement = result;

			if (FKeySize >= 0)
				result.setAttributeNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("key-size"), SBStrUtils.intToStr(FKeySize));

			// The name is written even when it is empty.
			result.setAttributeNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("start-key-generation-name"), FStartKeyGenerationName);
		}
		else
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");

		return result;
	}

	public int getKeySize()
	{
		int result = 0;
		result = FKeySize;
		return result;
	}

	public String getStartKeyGenerationName()
	{
		String result = "";
		result = FStartKeyGenerationName;
		return result;
	}

	// Initialization

	// end of Initialization

}
