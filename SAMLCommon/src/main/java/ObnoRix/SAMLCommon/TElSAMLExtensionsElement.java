/*
 * Binds an Extensions XML element to this SAML element: a null element or one with any other local
 * name raises EElSAMLError, otherwise the state is cleared and the element kept as its backing
 * node.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElSAMLExtensionsElement extends TElSAMLElement {
public void loadFromXML(TElXMLDOMElement Element) {
    if (Element != null) {
        if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "Extensions") == 0) {
            // Clearing comes before the element is stored, so nothing from an earlier load
            // survives the rebind.
            clear();
            ((TElXMLCustomElement)this).FXMLElement = Element;
        } else {
            throw new EElSAMLError(725009, "Invalid XML element.");
        }
    } else {
        throw new EElSAMLError(725003, "No XML element available.");
    }
}
}
