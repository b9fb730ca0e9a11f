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

/**
 * Holds one element of the Dublin Core namespace: a name fixed when the object is constructed,
 * plus a language tag and a text value.
 */
public class TElOfficeXMLDCSimpleLiteral extends TElOfficeOpenXMLElement {

    
    //DCElement element name
    String FName;
    //Language tag
    String FLanguage;
    //Element value
    String FValue;
    
    /**
     * Both setters set FModified; the constructor, clear and loadFromXML do not set it.
     */
    public final void setLanguage(String AValue) {
        FLanguage = AValue; 
        super.FModified = true;
    }
    
    public final void setValue(String AValue) {
        FValue = AValue; 
        super.FModified = true;
    }
    
    /**
     * Starts with an empty language and value, so isEmpty returns true until a value is set.
     */
    public TElOfficeXMLDCSimpleLiteral(String AName) {
        this.FName = AName;
        this.FLanguage = SBStrUtils.EmptyString;
        this.FValue = SBXMLDefs.EmptyXMLString;
    }
    
    public TElOfficeXMLDCSimpleLiteral() {}
    
    @Override
    public void Destroy() {
        String[] name = new String[] { this.FName };
        SBUtils.releaseString(name);
        this.FName = name[0];
        String[] language = new String[] { this.FLanguage };
        SBUtils.releaseString(language);
        this.FLanguage = language[0];
        String[] value = new String[] { this.FValue };
        SBUtils.releaseString(value);
        this.FValue = value[0];
        super.Destroy();
    }
    
    /*! Resets the dublin core object
    */
    @Override
    public void clear() {
        // FName is kept, so the same object can be loaded again for the same element name.
        super.clear();
        this.FLanguage = SBStrUtils.EmptyString;
        this.FValue = SBXMLDefs.EmptyXMLString;
    }
    
    /*! Checks if document property is empty
        True if value is empty, False otherwise.
    */
    public final boolean isEmpty() {
        boolean result = false;
        // A null field counts as length 0. A value "Title" with no language is not empty.
        result = (FValue == null ? 0 : FValue.length()) == 0;
        return result;
    }
    
    /*! Loads document property from XMLAPI element
        \param element XML API element
    */
    @Override
    public void loadFromXML(TElXMLDOMElement element) {
        // Runs before the checks, so a failed load still leaves the language and value reset.
        clear();
        if (element == null) {
            throw new EElOfficeXMLParseError(0x000B3403, "No XML element available");
        }
        
        // The check uses the local name and namespace only, so any prefix is accepted. The local
        // name must equal the name given at construction.
        if (!(element instanceof TElXMLDOMElement) || 
            system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(element)).getLocalName(), this.FName) != 0 || 
            system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(element)).getNamespaceURI(), "http://purl.org/dc/elements/1.1/") != 0) {
            throw new EElOfficeXMLParseError(0x000B3402, "Invalid XML element");
        }
        super.FXMLElement = element;
        this.FLanguage = element.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang");
        this.FValue = SBXMLUtils.getStrictTextFromXMLElement(element);
    }
    
    /*! Saves document props to XML
        \param document XML document
        \param formatter XML formatter
        \return Generated XML element
    */
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument document, TElXMLCustomFormatter formatter) {
        TElXMLDOMElement result = null;
        if (document == null) {
            throw new EElOfficeXMLError(0x000B3404, "No XML document available");
        }
        result = document.createElementNS("http://purl.org/dc/elements/1.1/", this.FName);
        super.FXMLElement = result;
        // An empty language writes no attribute. An empty value writes an element with no text.
        if ((FLanguage == null ? 0 : FLanguage.length()) > 0) {
            result.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", FLanguage);
        }
        if ((FValue == null ? 0 : FValue.length()) > 0) {
            // Without a formatter the text is added directly to the element; otherwise the
            // formatter appends it.
            if (formatter == null) {
                SBXMLUtils.addTextToXMLElement(this.getValue(), result);
            } else {
                formatter.appendText(result, this.FValue, (short)0);
            }
        }
        return result;
    }
    
    /*! Contains language tag
    */
    public String getLanguage() {
        String result = "";
        result = FLanguage;
        return result;
    }
    
    /*! Contains DCElement value
    */
    public String getValue() {
        String result = "";
        result = FValue;
        return result;
    }
    
}
