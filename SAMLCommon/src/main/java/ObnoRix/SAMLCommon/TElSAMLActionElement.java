/*
 * Reads and writes a SAML assertion Action element made of a Namespace attribute and a text value.
 * loadFromXML rejects a null element or one whose local name is not Action, clears the old fields,
 * keeps the DOM element in FXMLElement and then reads the attribute and text. saveToXML builds a
 * new element in the SAML 2.0 assertion namespace from the two fields each time it is called.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * SAML assertion Action element: the Namespace attribute and the action value, which is the
 * element's text.
 */
public class TElSAMLActionElement extends TElSAMLElement {
    protected String FNamespace;
    protected String FValue;

    /**
     * Releases the namespace and value strings. Both Destroy and clear use this.
     */
    private void cleanup() {
        // releaseString works on a one-element array so it can replace the slot; whatever it
        // leaves there is copied back into each field, FNamespace first and then FValue.
        String[] tempVar0 = new String[1];
        system.fpc_initialize_array_unicodestring(tempVar0, 0);
        tempVar0[0] = FNamespace;
        SBUtils.releaseString(tempVar0);
        FNamespace = tempVar0[0];
        tempVar0[0] = FValue;
        SBUtils.releaseString(tempVar0);
        FValue = tempVar0[0];
        ;
    }

    public TElSAMLActionElement() {
        super();
        ;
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
        TElXMLDOMNode Node = null;
        if (Element != null) {
            if (0 == system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Action")) {
                // clear runs before anything is read, so if the Namespace attribute is missing,
                // the error leaves this object holding the new FXMLElement with both fields
                // released.
                clear();
                ((TElXMLCustomElement) this).FXMLElement = Element;
                Node = ((TElXMLDOMNode) Element).getAttributes().getNamedItem("Namespace");
                // This error carries no code, unlike the 725009 and 725003 errors for a wrong or
                // null element.
                if (Node == null) throw new EElSAMLError("Missing required attribute");
                FNamespace = ((TElXMLDOMAttr) Node).getValue();
                FValue = Element.getTextContent();
            } else throw new EElSAMLError(725009, "Invalid XML element.");
        } else throw new EElSAMLError(725003, "No XML element available.");
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement result = null;
        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "Action");
        result.setAttribute("Namespace", FNamespace);
        result.setTextContent(FValue);
        return result;
    }

    public String get_Namespace() {
        String result = "";
        result = FNamespace;
        return result;
    }

    public void set_Namespace(String newValue) {
        FNamespace = newValue;
    }

    public String getValue() {
        return FValue;
    }

    public void setValue(String Value) {
        FValue = Value;
    }
}
