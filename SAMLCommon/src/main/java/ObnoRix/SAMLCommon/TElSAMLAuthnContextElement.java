/*
 * Represents a SAML 2.0 AuthnContext: an optional class reference, an optional declaration kept as
 * a raw DOM element, an optional declaration reference and a list of authenticating authority
 * strings. loadFromXML clears state and collects the authorities. It then looks up each single
 * child by name in the assertion namespace and sets FChoice from whether a class reference was
 * found. saveToXML rebuilds the element from the fields, writing the class reference according to
 * FChoice and the declaration reference only when it is non-empty, and deep-copies the declaration
 * into the target document. The object owns the declaration it holds and frees it in clear and
 * Destroy.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public class TElSAMLAuthnContextElement extends TElSAMLElement
{
    protected TSBSAMLAuthnContextChoice FChoice;
    protected String FAuthnContextClassRef;
    protected TElSAMLElement FAuthnContextDecl;
    protected String FAuthnContextDeclRef;
    protected TElStringList FAuthenticatingAuthorities;
    private void cleanup()
    {
        {
            // The declaration is freed and nulled first, so after clear saveToXML writes no
            // declaration until a new one is loaded or set.
            Object[] holder = new Object[1];
            holder[0] = FAuthnContextDecl;
            SBUtils.freeAndNil(holder);
            FAuthnContextDecl = (TElSAMLElement)holder[0];
        }
        {
            String[] valueRef = new String[1];
            valueRef[0] = FAuthnContextClassRef;
            SBUtils.releaseString(valueRef);
            FAuthnContextClassRef = valueRef[0];
        }
        {
            String[] valueRef = new String[1];
            valueRef[0] = FAuthnContextDeclRef;
            SBUtils.releaseString(valueRef);
            FAuthnContextDeclRef = valueRef[0];
        }
        // FChoice is not reset here, so clear keeps the last choice; loadFromXML sets it again.
        FAuthenticatingAuthorities.clear();
    }
    
    public TElSAMLAuthnContextElement()
    {
        super();
        FAuthenticatingAuthorities = new TElStringList();
        // A new object starts with the sacV2 choice and empty references, which matches what
        // loadFromXML sets when no class reference is present.
        FChoice = TSBSAMLAuthnContextChoice.sacV2;
        FAuthnContextClassRef = SBStrUtils.EmptyString;
        FAuthnContextDeclRef = SBStrUtils.EmptyString;
    }
    
    public void Destroy()
    {
        cleanup();
        {
            Object[] holder = new Object[1];
            holder[0] = FAuthenticatingAuthorities;
            SBUtils.freeAndNil(holder);
            FAuthenticatingAuthorities = (TElStringList)holder[0];
        }
        super.Destroy();
    }
    
    public void clear()
    {
        cleanup();
        super.clear();
    }
    
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLNamespaceMap NSMap;
        TElXMLNodeSet Nodes;
        TElXMLDOMElement DeclElem;
        TElXMLDOMElement RefElem;
        int I;
        NSMap = null;
        Nodes = null;
        DeclElem = null;
        RefElem = null;
        if(Element != null)
        {
            if(system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AuthnContext") == 0)
            {
                clear();
                FXMLElement = Element;
                NSMap = new TElXMLNamespaceMap();
                try
                {
                    NSMap.addNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
                    // Authorities are found by a node query with saml bound to the assertion
                    // namespace, and each match contributes its text content.
                    Nodes = Element.selectNodes("saml:AuthenticatingAuthority", NSMap);
                    if(Nodes != null)
                    {
                        for(I = 0; I <= Nodes.getCount() - 1; I++)
                        {
                            FAuthenticatingAuthorities.add(((TElXMLDOMElement)(Nodes.getNode(I))).getTextContent());
                        }
                    }
                }

                finally
                {
                    {
                        // These are freed in finally, so a failure while reading authorities still
                        // releases the node set and the map.
                        Object[] holder = new Object[1];
                        holder[0] = Nodes;
                        SBUtils.freeAndNil(holder);
                        Nodes = (TElXMLNodeSet)holder[0];
                    }
                    {
                        Object[] holder = new Object[1];
                        holder[0] = NSMap;
                        SBUtils.freeAndNil(holder);
                        NSMap = (TElXMLNamespaceMap)holder[0];
                    }

                }
                // The presence of a class reference picks the choice. If it is found, the choice
                // is sacV1 and its text is stored; if it is absent, the choice is sacV2 and the
                // class reference stays as cleared.
                RefElem = SBXMLSAMLCore.findChildElement(Element, "AuthnContextClassRef", "urn:oasis:names:tc:SAML:2.0:assertion");
                if(RefElem == null)
                    FChoice = TSBSAMLAuthnContextChoice.sacV2;
                else
                {
                    FChoice = TSBSAMLAuthnContextChoice.sacV1;
                    FAuthnContextClassRef = RefElem.getTextContent();
                }
                // The declaration and the declaration reference are looked up independently; if
                // both are present, both are kept.
                DeclElem = SBXMLSAMLCore.findChildElement(Element, "AuthnContextDecl", "urn:oasis:names:tc:SAML:2.0:assertion");
                RefElem = SBXMLSAMLCore.findChildElement(Element, "AuthnContextDeclRef", "urn:oasis:names:tc:SAML:2.0:assertion");
                if(DeclElem != null)
                {
                    // The declaration is not parsed: a plain TElSAMLElement wraps the DOM element
                    // so that saveToXML can copy it later.
                    FAuthnContextDecl = new TElSAMLElement();
                    FAuthnContextDecl.setXMLElement(DeclElem);
                }
                if(RefElem != null)
                {
                    FAuthnContextDeclRef = RefElem.getTextContent();
                }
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
        TElXMLDOMElement Elem;
        int I;
        Elem = null;
        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "AuthnContext");
        // Output order is ClassRef, the declaration and DeclRef, then the AuthenticatingAuthority
        // entries, as the schema sequence requires.
        // ClassRef is written only when the choice has ordinal 0. Under any other choice the
        // stored class reference is kept but not saved.
        if(FChoice.fpcOrdinal() == 0)
        {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "AuthnContextClassRef");
            Elem.setTextContent(FAuthnContextClassRef);
            result.appendChild(Elem);
        }
        if(FAuthnContextDecl != null)
        {
            // A deep clone into result's owner document copies the declaration with all its
            // descendants, leaving the DOM it was loaded from as it was.
            Elem = (TElXMLDOMElement)(FAuthnContextDecl.getXMLElement().cloneNode(true, result.getOwnerDocument()));
            result.appendChild(Elem);
        }
        // The declaration reference is written only when it differs from the empty string, so an
        // empty value set through setAuthnContextDeclRef is dropped on save.
        if(system.fpc_unicodestr_compare_equal(FAuthnContextDeclRef, SBStrUtils.EmptyString) != 0)
        {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "AuthnContextDeclRef");
            Elem.setTextContent(FAuthnContextDeclRef);
            result.appendChild(Elem);
        }
        for (I = 0; I <= FAuthenticatingAuthorities.getCount() - 1; I++)
        {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "AuthenticatingAuthority");
            Elem.setTextContent(FAuthenticatingAuthorities.getString(I));
            result.appendChild(Elem);
        }
        return result;
    }
    
    public TSBSAMLAuthnContextChoice getChoice()
    {
        TSBSAMLAuthnContextChoice result;
        // The sacV1 start value is always overwritten by FChoice.
        result = TSBSAMLAuthnContextChoice.sacV1;
        result = FChoice;
        return result;
    }
    
    public void setChoice(TSBSAMLAuthnContextChoice Value)
    {
        // Only saveToXML reads the choice; setting it does not alter or clear any stored
        // reference.
        FChoice = Value;
    }
    
    public String getAuthnContextClassRef()
    {
        return FAuthnContextClassRef;
    }
    
    public void setAuthnContextClassRef(String Value)
    {
        FAuthnContextClassRef = Value;
    }
    
    public TElSAMLElement getAuthnContextDecl()
    {
        return FAuthnContextDecl;
    }
    
    public void setAuthnContextDecl(TElSAMLElement Value)
    {
        // The element takes ownership of Value: clear and Destroy free it.
        FAuthnContextDecl = Value;
    }
    
    public String getAuthnContextDeclRef()
    {
        return FAuthnContextDeclRef;
    }
    
    public void setAuthnContextDeclRef(String Value)
    {
        FAuthnContextDeclRef = Value;
    }
    
    public TElStringList getAuthenticatingAuthorities()
    {
        // Returns the live list; strings added to it are written as AuthenticatingAuthority
        // elements on save.
        return FAuthenticatingAuthorities;
    }
    
}
