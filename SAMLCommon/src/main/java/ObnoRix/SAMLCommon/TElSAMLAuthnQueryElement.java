/*
 * Maps a SAML AuthnQuery to and from a DOM element, on top of the subject query base type.
 * loadFromXML reads an optional SessionIndex attribute and an optional RequestedAuthnContext
 * child, and saveToXML writes them back after the base content. cleanup, shared by Destroy and
 * clear, releases both fields before the base type does its own teardown. The requested-context
 * object set or loaded here is the one cleanup later releases.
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

public class TElSAMLAuthnQueryElement extends TElSAMLSubjectQueryAbstractType {
  protected TElSAMLRequestedAuthnContextElement FRequestedAuthnContext; // TElSAMLRequestedAuthnContextElement
  protected String FSessionIndex; // string

  private final void cleanup()
  {
    {
      // The field goes into a one-element array so the SBUtils helper can replace the reference,
      // and the slot is then copied back into the field.
      Object[] requestedAuthnContextRef = {FRequestedAuthnContext
      };
      SBUtils.freeAndNil(requestedAuthnContextRef);
      FRequestedAuthnContext = (TElSAMLRequestedAuthnContextElement)requestedAuthnContextRef[0];
    };
    {
      String[] sessionIndexRef = {FSessionIndex
      };
      SBUtils.releaseString(sessionIndexRef);
      FSessionIndex = sessionIndexRef[0];
    };
  }

  public TElSAMLAuthnQueryElement()
  {
    super();
    FElementName = "AuthnQuery";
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
    TElXMLDOMNode tmpNode = null;
    TElXMLDOMElement Elem = null;
    super.loadFromXML(Element);
    // Attributes and children absent from Element leave the current field values untouched.
    tmpNode = Element.getAttributes().getNamedItem("SessionIndex");
    if (tmpNode != null) {
      FSessionIndex = ((TElXMLDOMAttr)tmpNode).getValue();
    }
    // The child is matched by local name within the SAML 2.0 protocol namespace, and a new object
    // replaces the field when it is found.
    Elem = SBXMLSAMLCore.findChildElement(Element, "RequestedAuthnContext", "urn:oasis:names:tc:SAML:2.0:protocol");
    if (Elem != null) {
      FRequestedAuthnContext = new TElSAMLRequestedAuthnContextElement();
      FRequestedAuthnContext.loadFromXML(Elem);
    }
  }

  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    TElXMLDOMElement result = null;
    TElXMLDOMElement Elem = null;
    result = super.saveToXML(Document, Formatter);
    // SessionIndex is written only when the compare reports a difference from
    // SBStrUtils.EmptyString.
    if (system.fpc_unicodestr_compare_equal(FSessionIndex, SBStrUtils.EmptyString) != 0) {
      result.setAttribute("SessionIndex", FSessionIndex);
    }
    if (FRequestedAuthnContext != null) {
      Elem = FRequestedAuthnContext.saveToXML(Document, Formatter);
      result.appendChild(Elem);
    }
    return result;
  }

  public TElSAMLRequestedAuthnContextElement getRequestedAuthnContext()
  {
    TElSAMLRequestedAuthnContextElement result = null;
    result = FRequestedAuthnContext;
    return result;
  }

  public void setRequestedAuthnContext(TElSAMLRequestedAuthnContextElement value)
  {
    // The stored object is the same one that cleanup later passes to freeAndNil.
    FRequestedAuthnContext = value;
  }

  public String getSessionIndex()
  {
    String result = "";
    result = FSessionIndex;
    return result;
  }

  public void setSessionIndex(String value)
  {
    FSessionIndex = value;
  }
}
