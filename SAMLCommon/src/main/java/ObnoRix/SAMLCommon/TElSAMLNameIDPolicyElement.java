/*
 * Represents the protocol NameIDPolicy element and its optional Format, SPNameQualifier and
 * AllowCreate attributes. loadFromXML checks the element's local name, clears earlier state and
 * copies each attribute that is present. saveToXML writes back only the attributes that carry a
 * value. FUseAllowCreate records whether AllowCreate should appear at all, because a false
 * FAllowCreate alone cannot tell an absent attribute from an explicit false.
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

public class TElSAMLNameIDPolicyElement extends TElSAMLElement {
    protected String FFormat;
    protected String FSPNameQualifier;
    protected boolean FAllowCreate;
    /**
     * True when AllowCreate was read from XML or was requested by a caller; saveToXML emits the
     * attribute only in that case.
     */
    protected boolean FUseAllowCreate;
    
    public TElSAMLNameIDPolicyElement() 
    {
        FFormat = SBStrUtils.EmptyString;
        FSPNameQualifier = SBStrUtils.EmptyString;
        FUseAllowCreate = false;
    }

    /**
     * FAllowCreate is not reset here, but because FUseAllowCreate goes back to false, its leftover
     * value is not saved.
     */
    private void cleanup() {
        {
            String[] strings = new String[1];
            for (int i = 0; i < 1; i++) strings[i] = "";
            strings[0] = FFormat;
            SBUtils.releaseString(strings);
            FFormat = strings[0];
        }
        {
            String[] strings = new String[1];
            for (int i = 0; i < 1; i++) strings[i] = "";
            strings[0] = FSPNameQualifier;
            SBUtils.releaseString(strings);
            FSPNameQualifier = strings[0];
        }
        FUseAllowCreate = false;
    }

    public void Destroy() {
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
        TElXMLDOMNode Node = null;

        if (Element != null) 
        {
            // Only the local name is compared, so a NameIDPolicy in any namespace is accepted; a
            // different name raises 725009 and a null element raises 725003.
            if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "NameIDPolicy") == 0)
            {
                // Clearing first resets the state left by any earlier load, including
                // FUseAllowCreate, before the present attributes are copied in.
                clear();
                FXMLElement = Element;
                Node = Element.getAttributes().getNamedItem("Format");
                if (Node != null) FFormat = ((TElXMLDOMAttr) Node).getValue();
                Node = Element.getAttributes().getNamedItem("SPNameQualifier");
                if (Node != null) FSPNameQualifier = ((TElXMLDOMAttr) Node).getValue();
                Node = Element.getAttributes().getNamedItem("AllowCreate");
                // The raw text is converted with xmlStrToBool, and the mere presence of the
                // attribute turns on FUseAllowCreate so that it is written back on save.
                if (Node != null) {
                    FAllowCreate = SBXMLSAMLCore.xmlStrToBool(((TElXMLDOMAttr) Node).getValue());
                    FUseAllowCreate = true;
                }
            } 
            else throw new EElSAMLError(725009, "Invalid XML element.");
        } 
        else throw new EElSAMLError(725003, "No XML element available.");
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
    {
        TElXMLDOMElement result = null;

        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "NameIDPolicy");
        // An empty Format or SPNameQualifier is left out; for example, with both empty and
        // FUseAllowCreate false, the result is a bare NameIDPolicy element.
        if (system.fpc_unicodestr_compare_equal(getFormat(), SBStrUtils.EmptyString) != 0) result.setAttribute("Format", FFormat);
        if (system.fpc_unicodestr_compare_equal(FSPNameQualifier, SBStrUtils.EmptyString) != 0) result.setAttribute("SPNameQualifier", FSPNameQualifier);
        if (FUseAllowCreate) result.setAttribute("AllowCreate", SBXMLSAMLCore.boolToXMLStr(FAllowCreate));
        return result;
    }

    public String getFormat() { String result = ""; result = FFormat; return result; }
    public void setFormat(String Value) { FFormat = Value; }

    public String getSPNameQualifier() { String result = ""; result = FSPNameQualifier; return result; }
    public void setSPNameQualifier(String Value) { FSPNameQualifier = Value; }

    public boolean getAllowCreate() { boolean result = false; result = FAllowCreate; return result; }
    /**
     * Setting the value alone does not get it saved; callers must also call
     * setUseAllowCreate(true).
     */
    public void setAllowCreate(boolean Value) { FAllowCreate = Value; }

    public boolean getUseAllowCreate() { boolean result = false; result = FUseAllowCreate; return result; }
    public void setUseAllowCreate(boolean Value) { FUseAllowCreate = Value; }

}
