/*
 * Represents the OneTimeUse condition, which has no attributes or children of its own. Loading
 * only checks the local name, clears state and keeps the source element. Saving creates a fresh
 * element in the assertion namespace.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLOneTimeUseElement extends TElSAMLConditionAbstractType {
    
    public void loadFromXML(TElXMLDOMElement Element) 
    {
        if (Element != null) 
        {
            if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "OneTimeUse") == 0) 
            {
                // A null element raises 725003 and any other local name raises 725009, whatever
                // the namespace.
                clear();
                FXMLElement = Element;
            } 
            else throw new EElSAMLError(725009, "Invalid XML element.");

        } 
        else throw new EElSAMLError(725003, "No XML element available.");
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
    {
        TElXMLDOMElement result = null;
        // The new element is built without reference to FXMLElement, so nothing from a loaded
        // source is carried over.
        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "OneTimeUse");
        return result;
    }


}
