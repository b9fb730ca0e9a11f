/*
 * Holds one SAML 2.0 Audience value as a string. It reads the value from an Audience element's
 * text and writes it back as an Audience element in the assertion namespace. loadFromXML clears
 * earlier state before taking the new element, so the same object can be reloaded. clear and
 * Destroy both release the stored string and then defer to the base class.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLAudienceElement extends TElSAMLElement
{
    protected String FValue;
    private void cleanup()
    {
        {
            // The one-slot array lets releaseString hand back a replacement reference, which is
            // then written back into FValue.
            String[] valueRef = new String[1];
            valueRef[0] = FValue;
            SBUtils.releaseString(valueRef);
            FValue = valueRef[0];
        }
    }
    public TElSAMLAudienceElement()
    {
        super();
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
        if(Element != null)
        {
            // Only the local name is compared here, so an Audience element from any namespace is
            // accepted.
            if(system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Audience") == 0)
            {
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
    
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result;
        result = null;
        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "Audience");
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
