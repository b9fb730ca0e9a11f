/*
 * Holds the key-derivation element of a manifest entry's encryption data: iteration count,
 * derivation name, key size and salt. loadFromXML clears the object, checks the element's name and
 * namespace, then parses the attributes and decodes the salt from base64. saveToXML writes the
 * count, name and base64 salt every time, and writes key-size only when it is not negative. Each
 * setter raises the inherited modified flag.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOpenOfficeXMLManifestKeyDerivation  extends TElOfficeOpenXMLElement
	
{

	
	/**
	 * Defaults to 0 rather than -1, and is always written, so an unset count is saved as "0".
	 */
	int FIterationCount = 0;
	
	public final void setIterationCount(int Value)
	{
		FIterationCount = Value;
		super.FModified = true;
	}
	
	
	String  FKeyDerivationName = SBXMLDefs.EmptyXMLString/* string */;
	
	public final void setKeyDerivationName(String Value)
	{
		FKeyDerivationName = Value;
		super.FModified = true;
	}
	
	
	/**
	 * -1 marks an absent key size, and saveToXML skips the attribute while it is negative.
	 */
	int FKeySize;
	
	public final void setKeySize(int Value)
	{
		FKeySize = Value;
		super.FModified = true;
	}
	
	
	byte [] FSalt;
	
	/**
	 * The salt is cloned, so later changes to the caller's array do not reach this object.
	 */
	public final void setSalt(byte [] Value)
	{
		FSalt = SBUtils.cloneArray( Value);
		super.FModified = true;
	}
	
	 /**
	  * The salt starts as an empty array rather than null.
	  */
	 public TElOpenOfficeXMLManifestKeyDerivation(){
		 super();
		 FKeySize = -1;
		 byte [][] byteArraytemp = new byte[][]{FSalt};
		 SBUtils.setLength(byteArraytemp, 0);
		 FSalt = byteArraytemp[0];}

	public void Destroy()
	{
		byte [][] byteArraytemp = new byte[][]{FSalt};
		SBUtils.releaseArray(byteArraytemp);
		FSalt = byteArraytemp[0];
		String[] stringtempRef_FKeyDerivationName = new String[]{FKeyDerivationName};
		SBUtils.releaseString(stringtempRef_FKeyDerivationName);
		FKeyDerivationName = stringtempRef_FKeyDerivationName[0];
		super.Destroy();
		return;
	}

	 /**
	  * The salt is reset to an empty array, so saveToXML can still encode it; this yields an empty
	  * base64 attribute.
	  */
	 public void clear()
	{
		super.clear();
		FIterationCount = 0;
		FKeyDerivationName = SBXMLDefs.EmptyXMLString;
		FKeySize = -1;
		byte [][] byteArraytemp = new byte[][]{FSalt};
		SBUtils.setLength(byteArraytemp, 0);
		FSalt = byteArraytemp[0];
		return;
	}

	 public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();

		if (Element != null)
		{
			if ((!(Element instanceof TElXMLDOMElement)) || (0 != (system.fpc_unicodestr_compare_equal((((TElXMLDOMNode) Element).getLocalName()), ("key-derivation"))))
			|| (0 != (system.fpc_unicodestr_compare_equal((((TElXMLDOMNode) Element).getNamespaceURI()), ("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0")))))
				throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");

			FXMLElement = Element;
			// Missing or unparsable numbers fall back to 0 for the iteration count and to -1 for
			// the key size, which matches the values clear sets.
			FIterationCount = SBStrUtils.strToIntDef(SBOfficeXMLCore.getManifestAttribute(Element, "iteration-count"), 0);
			FKeyDerivationName = SBOfficeXMLCore.getManifestAttribute(Element, "key-derivation-name");
			FKeySize = SBStrUtils.strToIntDef(SBOfficeXMLCore.getManifestAttribute(Element, "key-size"), -1);
			// The salt is decoded from base64 text; the raw bytes are stored, not the text.
			FSalt = SBXMLUtils.convertFromBase64String(SBOfficeXMLCore.getManifestAttribute(Element, "salt"));
		}
		else
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");

		return;
	}

	 /**
	  * Example: iteration count 1024, key size -1 and a 16-byte salt give iteration-count="1024",
	  * key-derivation-name, and a 24-character base64 salt, with no key-size attribute.
	  */
	 public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result;

		result = null;

		if (Document != null)
		{
			result = ((TElXMLDOMDocument) Document).createElementNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("key-derivation")) ;
			FXMLElement = result;
			result.setAttributeNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("iteration-count"), SBStrUtils.intToStr(FIterationCount));
			result.setAttributeNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("key-derivation-name"), FKeyDerivationName);

			if (FKeySize >= 0)
				result.setAttributeNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("key-size"), SBStrUtils.intToStr(FKeySize));

			result.setAttributeNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("salt"), SBXMLUtils.convertToBase64String(FSalt));
		}
		else
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");

		return result;
	}

	public int getIterationCount()
	{
		int result = 0;
		result = FIterationCount;
		return result;
	}

	public String getKeyDerivationName()
	{
		String result = "";
		result = FKeyDerivationName;
		return result;
	}

	public int getKeySize()
	{
		int result = 0;
		result = FKeySize;
		return result;
	}

	/**
	 * Returns the stored array itself, not a copy, so writing into it changes the salt without
	 * raising the modified flag.
	 */
	public byte [] getSalt()
	{
		byte [] result = new byte[0];
		result = FSalt;
		return result;
	}

	// Initialization

	// end of Initialization

}
