/*
 * Maps a SAML AuthnRequest to and from a DOM element, on top of the base request type. loadFromXML
 * fills optional attributes and five optional child elements from a DOM element, and saveToXML
 * writes back only those marked present. The two booleans are paired with Use flags that alone
 * decide whether they are emitted. The two indexes use -1 to mean absent, and the strings use an
 * empty value. cleanup, shared by Destroy and clear, releases every owned string and child and
 * resets the index and flag markers.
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

public class TElSAMLAuthnRequestElement extends TElSAMLRequestAbstractType {
  /**
   * The value is written only when FUseForceAuthn is true, whatever this field holds.
   */
  protected boolean FForceAuthn; // boolean
  /**
   * Set together with FForceAuthn when the attribute is loaded, and cleared by cleanup.
   */
  protected boolean FUseForceAuthn; // boolean
  protected boolean FIsPassive; // boolean
  protected boolean FUseIsPassive; // boolean
  protected String FProtocolBinding; // string
  /**
   * -1 means absent; only the constructor and cleanup store it, since the public setter rejects
   * negatives.
   */
  protected int FAssertionConsumerServiceIndex; // integer
  protected String FAssertionConsumerServiceURL; // string
  protected int FAttributeConsumingServiceIndex; // integer
  protected String FProviderName; // string
  protected TElSAMLSubjectElement FSubject; // TElSAMLSubjectElement
  protected TElSAMLNameIDPolicyElement FNameIDPolicy; // TElSAMLNameIDPolicyElement
  protected TElSAMLConditionsElement FConditions; // TElSAMLConditionsElement
  protected TElSAMLRequestedAuthnContextElement FRequestedAuthnContext; // TElSAMLRequestedAuthnContextElement
  protected TElSAMLScopingElement FScoping; // TElSAMLScopingElement

  /**
   * Releases three strings and five child objects, then restores the absence markers. FForceAuthn
   * and FIsPassive keep their values, but with both Use flags false they are no longer written.
   */
  private final void cleanup()
  {
    {
      // Each block wraps a field in a one-element array so the SBUtils helper can replace the
      // reference, then copies the slot back into the field.
      String[] protocolBindingRef = {FProtocolBinding
      };
      SBUtils.releaseString(protocolBindingRef);
      FProtocolBinding = protocolBindingRef[0];
    };
    {
      String[] assertionConsumerServiceURLRef = {FAssertionConsumerServiceURL
      };
      SBUtils.releaseString(assertionConsumerServiceURLRef);
      FAssertionConsumerServiceURL = assertionConsumerServiceURLRef[0];
    };
    {
      String[] providerNameRef = {FProviderName
      };
      SBUtils.releaseString(providerNameRef);
      FProviderName = providerNameRef[0];
    };
    {
      Object[] subjectRef = {FSubject
      };
      SBUtils.freeAndNil(subjectRef);
      FSubject = (TElSAMLSubjectElement)subjectRef[0];
    };
    {
      Object[] nameIDPolicyRef = {FNameIDPolicy
      };
      SBUtils.freeAndNil(nameIDPolicyRef);
      FNameIDPolicy = (TElSAMLNameIDPolicyElement)nameIDPolicyRef[0];
    };
    {
      Object[] conditionsRef = {FConditions
      };
      SBUtils.freeAndNil(conditionsRef);
      FConditions = (TElSAMLConditionsElement)conditionsRef[0];
    };
    {
      Object[] requestedAuthnContextRef = {FRequestedAuthnContext
      };
      SBUtils.freeAndNil(requestedAuthnContextRef);
      FRequestedAuthnContext = (TElSAMLRequestedAuthnContextElement)requestedAuthnContextRef[0];
    };
    {
      Object[] scopingRef = {FScoping
      };
      SBUtils.freeAndNil(scopingRef);
      FScoping = (TElSAMLScopingElement)scopingRef[0];
    };
    // These are the markers saveToXML tests; the public setters cannot store them.
    FAssertionConsumerServiceIndex = -1;
    FAttributeConsumingServiceIndex = -1;
    FUseForceAuthn = false;
    FUseIsPassive = false;
  }
  /**
   * Accepts 0 to 65535 inclusive, while for example 65536 or -1 throws EElSAMLError and keeps the
   * old value. loadFromXML routes parsed attributes through here, so an out-of-range attribute
   * stops loading partway, with attributes read earlier already stored.
   */
  public final void setAssertionConsumerServiceIndex(int Value)
  {
    if ((Value < 0) || (Value > 65535)) {
      throw new EElSAMLError("Invalid attribute value");
    }
    FAssertionConsumerServiceIndex = Value;
  }
  /**
   * Applies the same 0 to 65535 check as setAssertionConsumerServiceIndex, with the same effect on
   * loading.
   */
  public final void setAttributeConsumingServiceIndex(int Value)
  {
    if ((Value < 0) || (Value > 65535)) {
      throw new EElSAMLError("Invalid attribute value");
    }
    FAttributeConsumingServiceIndex = Value;
  }

  public TElSAMLAuthnRequestElement()
  {
    super();
    FElementName = "AuthnRequest";
    // The strings start empty and the indexes start at -1, so a fresh element saves none of its
    // own optional attributes.
    FProviderName = SBStrUtils.EmptyString;
    FProtocolBinding = SBStrUtils.EmptyString;
    FAssertionConsumerServiceURL = SBStrUtils.EmptyString;
    FAssertionConsumerServiceIndex = -1;
    FAttributeConsumingServiceIndex = -1;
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

  /**
   * Only values present in Element are assigned, and anything absent keeps its current value.
   * Loading into a used instance therefore mixes old and new data unless clear runs first.
   */
  public void loadFromXML(TElXMLDOMElement Element)
  {
    TElXMLDOMNode tmpNode = null;
    TElXMLDOMElement Elem = null;
    super.loadFromXML(Element);
    // Finding the attribute sets both the value and its Use flag, so a loaded "false" is still
    // written back.
    tmpNode = Element.getAttributes().getNamedItem("ForceAuthn");
    if (tmpNode != null) {
      FForceAuthn = SBXMLSAMLCore.xmlStrToBool(((TElXMLDOMAttr)tmpNode).getValue());
      FUseForceAuthn = true;
    }
    tmpNode = Element.getAttributes().getNamedItem("IsPassive");
    if (tmpNode != null) {
      FIsPassive = SBXMLSAMLCore.xmlStrToBool(((TElXMLDOMAttr)tmpNode).getValue());
      FUseIsPassive = true;
    }
    tmpNode = Element.getAttributes().getNamedItem("ProtocolBinding");
    if (tmpNode != null) {
      FProtocolBinding = ((TElXMLDOMAttr)tmpNode).getValue();
    }
    tmpNode = Element.getAttributes().getNamedItem("AssertionConsumerServiceIndex");
    if (tmpNode != null) {
      // The parsed number passes through the range-checked setter rather than being stored
      // directly.
      setAssertionConsumerServiceIndex(SBStrUtils.strToInt(((TElXMLDOMAttr)tmpNode).getValue()));
    }
    tmpNode = Element.getAttributes().getNamedItem("AssertionConsumerServiceURL");
    if (tmpNode != null) {
      FAssertionConsumerServiceURL = ((TElXMLDOMAttr)tmpNode).getValue();
    }
    tmpNode = Element.getAttributes().getNamedItem("AttributeConsumingServiceIndex");
    if (tmpNode != null) {
      setAttributeConsumingServiceIndex(SBStrUtils.strToInt(((TElXMLDOMAttr)tmpNode).getValue()));
    }
    tmpNode = Element.getAttributes().getNamedItem("ProviderName");
    if (tmpNode != null) {
      FProviderName = ((TElXMLDOMAttr)tmpNode).getValue();
    }
    // Each child is looked up by local name in its namespace. Subject and Conditions are matched
    // under the assertion namespace, the other three under the protocol namespace, and each one
    // found replaces its field with a new object.
    Elem = SBXMLSAMLCore.findChildElement(Element, "Subject", "urn:oasis:names:tc:SAML:2.0:assertion");
    if (Elem != null) {
      FSubject = new TElSAMLSubjectElement();
      FSubject.loadFromXML(Elem);
    }
    Elem = SBXMLSAMLCore.findChildElement(Element, "NameIDPolicy", "urn:oasis:names:tc:SAML:2.0:protocol");
    if (Elem != null) {
      FNameIDPolicy = new TElSAMLNameIDPolicyElement();
      FNameIDPolicy.loadFromXML(Elem);
    }
    Elem = SBXMLSAMLCore.findChildElement(Element, "Conditions", "urn:oasis:names:tc:SAML:2.0:assertion");
    if (Elem != null) {
      FConditions = new TElSAMLConditionsElement();
      FConditions.loadFromXML(Elem);
    }
    Elem = SBXMLSAMLCore.findChildElement(Element, "RequestedAuthnContext", "urn:oasis:names:tc:SAML:2.0:protocol");
    if (Elem != null) {
      FRequestedAuthnContext = new TElSAMLRequestedAuthnContextElement();
      FRequestedAuthnContext.loadFromXML(Elem);
    }
    Elem = SBXMLSAMLCore.findChildElement(Element, "Scoping", "urn:oasis:names:tc:SAML:2.0:protocol");
    if (Elem != null) {
      FScoping = new TElSAMLScopingElement();
      FScoping.loadFromXML(Elem);
    }
  }

  /**
   * Builds the base element first, then adds this type's attributes and children to it.
   */
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    TElXMLDOMElement result = null;
    TElXMLDOMElement Elem = null;
    result = super.saveToXML(Document, Formatter);
    // The Use flags, not the boolean values, gate these two attributes.
    if (FUseForceAuthn) {
      result.setAttribute("ForceAuthn", SBXMLSAMLCore.boolToXMLStr(FForceAuthn));
    }
    if (FUseIsPassive) {
      result.setAttribute("IsPassive", SBXMLSAMLCore.boolToXMLStr(FIsPassive));
    }
    // Each string attribute is written only when the compare reports a difference from
    // SBStrUtils.EmptyString.
    if (system.fpc_unicodestr_compare_equal(FProtocolBinding, SBStrUtils.EmptyString) != 0) {
      result.setAttribute("ProtocolBinding", FProtocolBinding);
    }
    // -1 suppresses the attribute, while 0 is a valid index and is written as "0".
    if (FAssertionConsumerServiceIndex != -1) {
      result.setAttribute("AssertionConsumerServiceIndex", SBStrUtils.intToStr(FAssertionConsumerServiceIndex));
    }
    if (system.fpc_unicodestr_compare_equal(FAssertionConsumerServiceURL, SBStrUtils.EmptyString) != 0) {
      result.setAttribute("AssertionConsumerServiceURL", FAssertionConsumerServiceURL);
    }
    if (FAttributeConsumingServiceIndex != -1) {
      result.setAttribute("AttributeConsumingServiceIndex", SBStrUtils.intToStr(FAttributeConsumingServiceIndex));
    }
    if (system.fpc_unicodestr_compare_equal(FProviderName, SBStrUtils.EmptyString) != 0) {
      result.setAttribute("ProviderName", FProviderName);
    }
    // Children are appended in a fixed order after the base element's content, and reordering
    // these blocks changes the emitted sequence.
    if (FSubject != null) {
      Elem = FSubject.saveToXML(Document, Formatter);
      result.appendChild(Elem);
    }
    if (FNameIDPolicy != null) {
      Elem = FNameIDPolicy.saveToXML(Document, Formatter);
      result.appendChild(Elem);
    }
    if (FConditions != null) {
      Elem = FConditions.saveToXML(Document, Formatter);
      result.appendChild(Elem);
    }
    if (FRequestedAuthnContext != null) {
      Elem = FRequestedAuthnContext.saveToXML(Document, Formatter);
      result.appendChild(Elem);
    }
    if (FScoping != null) {
      Elem = FScoping.saveToXML(Document, Formatter);
      result.appendChild(Elem);
    }
    // Runs after every attribute and child is in place, receiving the finished element.
    doAfterSave(Document, result);
    return result;
  }

  public boolean getForceAuthn()
  {
    boolean result = false;
    result = FForceAuthn;
    return result;
  }

  /**
   * Changes only the value; setUseForceAuthn decides whether it is saved.
   */
  public void setForceAuthn(boolean value)
  {
    FForceAuthn = value;
  }

  public boolean getIsPassive()
  {
    boolean result = false;
    result = FIsPassive;
    return result;
  }

  /**
   * Changes only the value; setUseIsPassive decides whether it is saved.
   */
  public void setIsPassive(boolean value)
  {
    FIsPassive = value;
  }

  public boolean getUseForceAuthn()
  {
    boolean result = false;
    result = FUseForceAuthn;
    return result;
  }

  public void setUseForceAuthn(boolean value)
  {
    FUseForceAuthn = value;
  }

  public boolean getUseIsPassive()
  {
    boolean result = false;
    result = FUseIsPassive;
    return result;
  }

  public void setUseIsPassive(boolean value)
  {
    FUseIsPassive = value;
  }

  public String getProtocolBinding()
  {
    String result = "";
    result = FProtocolBinding;
    return result;
  }

  public void setProtocolBinding(String value)
  {
    FProtocolBinding = value;
  }

  /**
   * Returns -1 when no index has been set or loaded.
   */
  public int getAssertionConsumerServiceIndex()
  {
    int result = 0;
    result = FAssertionConsumerServiceIndex;
    return result;
  }

  public String getAssertionConsumerServiceURL()
  {
    String result = "";
    result = FAssertionConsumerServiceURL;
    return result;
  }

  public void setAssertionConsumerServiceURL(String value)
  {
    FAssertionConsumerServiceURL = value;
  }

  /**
   * Returns -1 when no index has been set or loaded.
   */
  public int getAttributeConsumingServiceIndex()
  {
    int result = 0;
    result = FAttributeConsumingServiceIndex;
    return result;
  }

  public String getProviderName()
  {
    String result = "";
    result = FProviderName;
    return result;
  }

  public void setProviderName(String value)
  {
    FProviderName = value;
  }

  public TElSAMLSubjectElement getSubject()
  {
    TElSAMLSubjectElement result = null;
    result = FSubject;
    return result;
  }

  /**
   * The stored object is the one cleanup later passes to freeAndNil; the same holds for the other
   * child setters below.
   */
  public void setSubject(TElSAMLSubjectElement value)
  {
    FSubject = value;
  }

  public TElSAMLNameIDPolicyElement getNameIDPolicy()
  {
    TElSAMLNameIDPolicyElement result = null;
    result = FNameIDPolicy;
    return result;
  }

  public void setNameIDPolicy(TElSAMLNameIDPolicyElement value)
  {
    FNameIDPolicy = value;
  }

  public TElSAMLConditionsElement getConditions()
  {
    TElSAMLConditionsElement result = null;
    result = FConditions;
    return result;
  }

  public void setConditions(TElSAMLConditionsElement value)
  {
    FConditions = value;
  }

  public TElSAMLRequestedAuthnContextElement getRequestedAuthnContext()
  {
    TElSAMLRequestedAuthnContextElement result = null;
    result = FRequestedAuthnContext;
    return result;
  }

  public void setRequestedAuthnContext(TElSAMLRequestedAuthnContextElement value)
  {
    FRequestedAuthnContext = value;
  }

  public TElSAMLScopingElement getScoping()
  {
    TElSAMLScopingElement result = null;
    result = FScoping;
    return result;
  }

  public void setScoping(TElSAMLScopingElement value)
  {
    FScoping = value;
  }
}
