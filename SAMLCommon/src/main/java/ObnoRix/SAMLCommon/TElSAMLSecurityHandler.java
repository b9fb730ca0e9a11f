/*
 * Abstract contract for protecting a SAML element and reversing that protection; unprotect returns
 * success and passes the resulting element out through the NewElement array.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

public abstract class TElSAMLSecurityHandler extends TSBBaseObject {

    public abstract TElXMLDOMElement protect(TElXMLDOMDocument Document, TElXMLDOMElement Element);

    public abstract boolean unprotect(TElXMLDOMDocument Document, TElXMLDOMElement Element, TElXMLDOMElement[] NewElement);
}
