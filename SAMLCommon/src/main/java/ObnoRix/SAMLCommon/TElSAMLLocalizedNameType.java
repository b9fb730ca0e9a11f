/*
 * Reads and writes a metadata element that holds language-tagged text: the xml:lang attribute and
 * the element's text content. The element's local name comes from FElementName, which this class
 * never assigns, so it must be set before load or save. clear releases the language and the value
 * but keeps the element name.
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

public class TElSAMLLocalizedNameType extends TElSAMLElement 
{
    
	/**
	 * Used both as the local name that loadFromXML requires and as the name saveToXML creates.
	 * Only Destroy releases it.
	 */
	protected String FElementName;
    
	protected String FLang;
    
	protected String FValue;    
    
    private void cleanup()
    {
        String[] copy_FLang = new String[1];
		system.fpc_initialize_array_unicodestring(copy_FLang, 0);
		copy_FLang[0] = FLang;
        SBUtils.releaseString(copy_FLang);
		FLang = copy_FLang[0];
        String[] copy_FValue = new String[1];
		system.fpc_initialize_array_unicodestring(copy_FValue, 0);
		copy_FValue[0] = FValue;
        SBUtils.releaseString(copy_FValue);
		FValue = copy_FValue[0];
	}
    
    public TElSAMLLocalizedNameType()
    {
        FLang = SBStrUtils.EmptyString;
        FValue = SBStrUtils.EmptyString;
    }
    
    public void Destroy()
    {
        cleanup();
        String[] copy_FElementName = new String[1];
		system.fpc_initialize_array_unicodestring(copy_FElementName, 0);
		copy_FElementName[0] = FElementName;
        SBUtils.releaseString(copy_FElementName);
		FElementName = copy_FElementName[0];
        super.Destroy();
    }
    
    public void clear()
    {
        cleanup();
        super.clear();
    }
    
    /**
     * Throws 725003 for null, and 725009 on a name mismatch or when xml:lang in the XML namespace
     * is missing. For example, an element with the right name but only a plain "lang" attribute is
     * rejected.
     */
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMNode Attr = null;
        
        Attr = null;
        if (Element != null)
        {
            if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), FElementName) == 0)
            {
                // Releases the values from any earlier load before the new ones are read.
                clear();
                FXMLElement = Element;
                Attr = Element.getAttributes().getNamedItemNS("http://www.w3.org/XML/1998/namespace", "lang");
                if (Attr == null)
                    throw new EElSAMLError(725009, "Invalid XML element.");
                FLang = ((TElXMLDOMAttr)Attr).getValue();
                // Takes the whole text content, including the text of any nested children.
                FValue = FXMLElement.getTextContent();
            }
            else
                throw new EElSAMLError(725009, "Invalid XML element.");
        }
        else
            throw new EElSAMLError(725003, "No XML element available.");
    }
    
    /**
     * Always uses the metadata namespace, and always writes xml:lang even when FLang is empty.
     */
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        
        result = null;

    	result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", FElementName);
    	result.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", FLang);
    	result.setTextContent(FValue);
        
        return result;
    }
    
    public String getLang() {return FLang;}
	public void setLang(String Value) {FLang = Value;}
    
    public String getValue() {return FValue;}
	public void setValue(String Value) {FValue = Value;}
}
