/*
 * Models a SAML 2.0 protocol response, which carries an ID, version, issue time, optional routing
 * attributes, and Issuer, Signature, Extensions and Status children, and converts it to and from a
 * DOM element. Two static factories pick the concrete response subclass, one from an element name
 * and one from the request type being answered. loadFromXML first clears the object, then reads
 * the attributes and children in schema order, verifying the signature through the handler when
 * one is present. saveToXML writes the attributes and children back under FElementName, and
 * doAfterSave signs the built element when FSigned is set. The child objects are owned here and
 * are freed by cleanup on clear or Destroy.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.TElXMLSignature;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElSAMLStatusResponseType extends TElSAMLElement
{


    /**
     * Local name of the element this instance reads and writes. It is compared against the input
     * in loadFromXML and used as the tag in saveToXML, so it must be set before either call.
     */
    protected String FElementName;
    /**
     * True when the loaded element had a Signature child or the caller asked for signing.
     * doAfterSave checks it to decide whether to protect the saved element.
     */
    protected boolean FSigned;
    protected String FID;
    protected String FInResponseTo;
    protected String FVersion;
    protected Date FIssueInstant;
    protected String FDestination;
    protected String FConsent;
    /**
     * The four child objects below are owned by this instance: cleanup frees them and resets the
     * fields to null.
     */
    protected TElSAMLIssuerElement FIssuer;
    protected TElXMLSignature FSignature;
    protected TElSAMLExtensionsElement FExtensions;
    protected TElSAMLStatusElement FStatus;
    /**
     * Names of the child elements in schema order, filled by the constructor.
     */
    protected String[] FBaseElementNames;

    /**
     * Releases the string fields and frees the owned child elements. FVersion is left alone here
     * and released only in Destroy, so clear() keeps the version; the element name stays too.
     */
    private final void cleanup()
    {
        String IDRef[] = new String[1];
        IDRef[0] = FID;
        SBUtils.releaseString(IDRef);
        FID = IDRef[0];
        String InResponseToRef[] = new String[1];
        InResponseToRef[0] = FInResponseTo;
        SBUtils.releaseString(InResponseToRef);
        FInResponseTo = InResponseToRef[0];
        String DestinationRef[] = new String[1];
        DestinationRef[0] = FDestination;
        SBUtils.releaseString(DestinationRef);
        FDestination = DestinationRef[0];
        String ConsentRef[] = new String[1];
        ConsentRef[0] = FConsent;
        SBUtils.releaseString(ConsentRef);
        FConsent = ConsentRef[0];
        Object IssuerRef[] = new Object[1];
        IssuerRef[0] = FIssuer;
        SBUtils.freeAndNil(IssuerRef);
        FIssuer = (TElSAMLIssuerElement)IssuerRef[0];
        Object SignatureRef[] = new Object[1];
        SignatureRef[0] = FSignature;
        SBUtils.freeAndNil(SignatureRef);
        FSignature = (TElXMLSignature)SignatureRef[0];
        Object ExtensionsRef[] = new Object[1];
        ExtensionsRef[0] = FExtensions;
        SBUtils.freeAndNil(ExtensionsRef);
        FExtensions = (TElSAMLExtensionsElement)ExtensionsRef[0];
        Object StatusRef[] = new Object[1];
        StatusRef[0] = FStatus;
        SBUtils.freeAndNil(StatusRef);
        FStatus = (TElSAMLStatusElement)StatusRef[0];
        FConsent = SBStrUtils.EmptyString;
        FSigned = false;
    }

    /**
     * Signs the finished element only when signing is requested and the handler is a signature
     * handler. Otherwise the element is left as saved.
     */
    protected final void doAfterSave(TElXMLDOMDocument Document, TElXMLDOMElement Res)
    {
        if ((this.FSigned) && (this.FHandler != null) && (this.FHandler instanceof TElSAMLSignatureHandler))
            this.FHandler.protect(Document, Res);
    }

    public TElSAMLStatusResponseType()
    {
        // Defaults give a response that needs only an ID, an element name and a Status before it
        // can be saved. The issue instant is set to the current UTC time at construction, not at
        // save time.
        FVersion = "2.0";
        FSigned = false;
        FIssueInstant = SBUtils.utcNow();
        FConsent = SBStrUtils.EmptyString;
        String[] NewNames = new String[4];
        system.fpc_initialize_array_unicodestring(NewNames, 0);
        // Sizes the dynamic array to four slots, which the lines below fill in schema order.
        FBaseElementNames = (String[])system.fpc_setlength_dynarr_generic(FBaseElementNames, NewNames, false, true);
        FBaseElementNames[0] = "Issuer";
        FBaseElementNames[1] = "Signature";
        FBaseElementNames[2] = "Extensions";
        FBaseElementNames[3] = "Status";
    }

    public void Destroy()
    {
        // cleanup keeps FVersion, so the version is released here as an extra step before the
        // parent teardown.
        cleanup();
        String VersionRef[] = new String[1];
        VersionRef[0] = FVersion;
        SBUtils.releaseString(VersionRef);
        FVersion = VersionRef[0];
        super.Destroy();
    }

    public void clear()
    {
        // Frees the owned children and resets the flags first, then lets the parent clear its own
        // state; loadFromXML relies on this to start from an empty object.
        cleanup();
        super.clear();
    }

    /**
     * Maps a response element name to a new instance of the matching subclass. For example
     * "LogoutResponse" yields a TElSAMLLogoutResponseElement. Any name outside the five listed
     * throws EElSAMLError("Wrong response name").
     */
    public static TElSAMLStatusResponseType createByName(Class<? extends TElSAMLStatusResponseType> cls, String Name)
    {
        TElSAMLStatusResponseType result = null;
        if (!SBStrUtils.stringEquals(Name, "Response"))
        {
            if (!SBStrUtils.stringEquals(Name, "LogoutResponse"))
            {
                if (!SBStrUtils.stringEquals(Name, "ArtifactResponse"))
                {
                    if (!SBStrUtils.stringEquals(Name, "ManageNameIDResponse"))
                    {
                        if (!SBStrUtils.stringEquals(Name, "NameIDMappingResponse"))
                        {
                            throw new EElSAMLError("Wrong response name");
                        }
                        else
                        {
                            result = new TElSAMLNameIDMappingResponseElement();
                        }
                    }
                    else
                    {
                        result = new TElSAMLManageNameIDResponseElement();
                    }
                }
                else
                {
                    result = new TElSAMLArtifactResponseElement();
                }
            }
            else
            {
                result = new TElSAMLLogoutResponseElement();
            }
        }
        else
        {
            result = new TElSAMLResponseElement();
        }
        return result;
    }

    /**
     * Picks the response type that answers a given request. The five query and request kinds
     * tested first (assertion-ID request, subject, authn, attribute and authz-decision queries)
     * and AuthnRequest all get a plain Response. Logout, ArtifactResolve, ManageNameID and
     * NameIDMapping requests get their paired response types. A null or unlisted request fails
     * every instanceof test and throws "Wrong request type".
     */
    public static TElSAMLStatusResponseType createByRequest(Class<? extends TElSAMLStatusResponseType> cls, TElSAMLRequestAbstractType Req)
    {
        TElSAMLStatusResponseType result = null;
        if (!(Req instanceof TElSAMLAssertionIDRequestElement))
        {
            if (!(Req instanceof TElSAMLSubjectQueryElement))
            {
                if (!(Req instanceof TElSAMLAuthnQueryElement))
                {
                    if (!(Req instanceof TElSAMLAttributeQueryElement))
                    {
                        if (!(Req instanceof TElSAMLAuthzDecisionQueryElement))
                        {
                            if (!(Req instanceof TElSAMLAuthnRequestElement))
                            {
                                if (!(Req instanceof TElSAMLLogoutRequestElement))
                                {
                                    if (!(Req instanceof TElSAMLArtifactResolveElement))
                                    {
                                        if (!(Req instanceof TElSAMLManageNameIDRequestElement))
                                        {
                                            if (!(Req instanceof TElSAMLNameIDMappingRequestElement))
                                            {
                                                throw new EElSAMLError("Wrong request type");
                                            }
                                            else
                                            {
                                                result = new TElSAMLNameIDMappingResponseElement();
                                            }
                                        }
                                        else
                                        {
                                            result = new TElSAMLManageNameIDResponseElement();
                                        }
                                    }
                                    else
                                    {
                                        result = new TElSAMLArtifactResponseElement();
                                    }
                                }
                                else
                                {
                                    result = new TElSAMLLogoutResponseElement();
                                }
                            }
                            else
                            {
                                result = new TElSAMLResponseElement();
                            }
                        }
                        else
                        {
                            result = new TElSAMLResponseElement();
                        }
                    }
                    else
                    {
                        result = new TElSAMLResponseElement();
                    }
                }
                else
                {
                    result = new TElSAMLResponseElement();
                }
            }
            else
            {
                result = new TElSAMLResponseElement();
            }
        }
        else
        {
            result = new TElSAMLResponseElement();
        }
        return result;
    }

    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMElement Elem = null;
        // A null element is rejected with code 725003 before anything is cleared.
        if (Element == null)
        {
            throw new EElSAMLError(725003, "No XML element available.");
        }

        // The element's local name must equal FElementName; a mismatch throws 725009, and the
        // current contents are left untouched because clear has not run yet.
        if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), FElementName) != 0)
        {
            throw new EElSAMLError(725009, "Invalid XML element.");
        }

        // From here on the object is cleared, so an exception thrown further down leaves it partly
        // filled.
        clear();
        this.FXMLElement = Element;
        // ID, Version and IssueInstant are required and throw when absent. InResponseTo,
        // Destination and Consent are optional and keep their cleared values when missing.
        TElXMLDOMNode Attr = Element.getAttributes().getNamedItem("ID");
        if (Attr == null)
        {
            throw new EElSAMLError("Missing required attribute");
        }
        else
        {
            FID = ((TElXMLDOMAttr)Attr).getValue();
        }
        Attr = Element.getAttributes().getNamedItem("InResponseTo");
        if (Attr != null)
        {
            FInResponseTo = ((TElXMLDOMAttr)Attr).getValue();
        }
        Attr = Element.getAttributes().getNamedItem("Version");
        if (Attr == null)
        {
            throw new EElSAMLError("Missing required attribute");
        }
        else
        {
            FVersion = ((TElXMLDOMAttr)Attr).getValue();
        }
        Attr = Element.getAttributes().getNamedItem("IssueInstant");
        if (Attr == null)
        {
            throw new EElSAMLError("Missing required attribute");
        }
        else
        {
            // The IssueInstant text is parsed as an XML date-time string into a Date.
            FIssueInstant = SBXMLUtils.xmlStringToDateTime(((TElXMLDOMAttr)Attr).getValue());
        }
        Attr = Element.getAttributes().getNamedItem("Destination");
        if (Attr != null)
        {
            FDestination = ((TElXMLDOMAttr)Attr).getValue();
        }
        Attr = Element.getAttributes().getNamedItem("Consent");
        if (Attr != null)
        {
            FConsent = ((TElXMLDOMAttr)Attr).getValue();
        }
        // Children are looked up by local name and namespace: Issuer in the assertion namespace,
        // Signature in the XML-DSig namespace, and Extensions and Status in the protocol
        // namespace.
        Elem = SBXMLSAMLCore.findChildElement(Element, "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
        if (Elem != null)
        {
            FIssuer = new TElSAMLIssuerElement();
            FIssuer.loadFromXML(Elem);
        }
        Elem = SBXMLSAMLCore.findChildElement(Element, "Signature", "http://www.w3.org/2000/09/xmldsig#");
        if (Elem != null)
        {
            // A Signature child marks the object as signed, so it is signed again if it is saved
            // later.
            FSigned = true;
            FSignature = new TElXMLSignature();
            FSignature.loadFromXML(Elem);
            // Verification runs only when a signature handler is attached; without one the
            // signature is loaded but not checked.
            if ((this.FHandler != null) && (this.FHandler instanceof TElSAMLSignatureHandler))
            {
                boolean Valid = false;
                TElXMLDOMElement[] UnprotectedElem = new TElXMLDOMElement[1];
                Valid = this.FHandler.unprotect(Element.getOwnerDocument(), Element, UnprotectedElem);
                Elem = UnprotectedElem[0];
                if (!Valid)
                {
                    // A signature that fails verification aborts the load with an exception.
                    throw new EElSAMLError("Element signature is invalid");
                }
            }
        }
        Elem = SBXMLSAMLCore.findChildElement(Element, "Extensions", "urn:oasis:names:tc:SAML:2.0:protocol");
        if (Elem != null)
        {
            FExtensions = new TElSAMLExtensionsElement();
            FExtensions.loadFromXML(Elem);
        }
        Elem = SBXMLSAMLCore.findChildElement(Element, "Status", "urn:oasis:names:tc:SAML:2.0:protocol");
        // Status is the only required child; if it is missing the load fails with code 725009.
        if (Elem == null)
        {
            throw new EElSAMLError(725009, "Invalid XML element.");
        }
        else
        {
            FStatus = new TElSAMLStatusElement();
            FStatus.loadFromXML(Elem);
        }
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMElement Res = null;
        TElXMLDOMElement Elem = null;
        // The output element is created in the protocol namespace with FElementName as its tag.
        Res = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", FElementName);
        // ID, Version and IssueInstant are always written, even when empty.
        Res.setAttribute("ID", FID);
        Res.setAttribute("Version", FVersion);
        Res.setAttribute("IssueInstant", SBXMLSAMLCore.dateTimeToString(FIssueInstant));
        // Optional attributes are written only when they are non-empty. For example, a Consent of
        // "" adds no Consent attribute.
        if (system.fpc_unicodestr_compare_equal(FInResponseTo, SBStrUtils.EmptyString) != 0)
        {
            Res.setAttribute("InResponseTo", FInResponseTo);
        }

        if (system.fpc_unicodestr_compare_equal(FDestination, SBStrUtils.EmptyString) != 0)
        {
            Res.setAttribute("Destination", FDestination);
        }

        if (system.fpc_unicodestr_compare_equal(FConsent, SBStrUtils.EmptyString) != 0)
        {
            Res.setAttribute("Consent", FConsent);
        }

        // Children are appended in schema order: Issuer, then Extensions, then Status. Absent
        // optional children are skipped.
        if (FIssuer != null)
        {
            Elem = FIssuer.saveToXML(Document, Formatter);
            Res.appendChild(Elem);
        }
        if (FExtensions != null)
        {
            Elem = FExtensions.saveToXML(Document, Formatter);
            Res.appendChild(Elem);
        }
        // FStatus is used without a null check, so a Status must be assigned before saving.
        Elem = FStatus.saveToXML(Document, Formatter);
        Res.appendChild(Elem);
        result = Res;
        return result;
    }

    public String getElementName() { 
        String result = "";
        result = FElementName;
        return result;
    }

    public void setElementName(String value) { 
        FElementName = value;
    }

    /**
     * Set by loadFromXML when a Signature child is found, and read by doAfterSave.
     */
    public boolean getSigned() { 
        boolean result = false;
        result = FSigned;
        return result;
    }

    /**
     * Setting this to true makes doAfterSave protect the saved element through a signature
     * handler.
     */
    public void setSigned(boolean value) { 
        FSigned = value;
    }

    public String getID() { 
        String result = "";
        result = FID;
        return result;
    }

    public void setID(String value) { 
        FID = value;
    }

    public String getInResponseTo() { 
        String result = "";
        result = FInResponseTo;
        return result;
    }

    public void setInResponseTo(String value) { 
        FInResponseTo = value;
    }

    public String getVersion() { 
        String result = "";
        result = FVersion;
        return result;
    }

    public void setVersion(String value) { 
        FVersion = value;
    }

    public Date getIssueInstant() { 
        Date result = null;
        result = FIssueInstant;
        return result;
    }

    public void setIssueInstant(Date value) { 
        FIssueInstant = value;
    }

    public String getDestination() { 
        String result = "";
        result = FDestination;
        return result;
    }

    public void setDestination(String value) { 
        FDestination = value;
    }

    public String getConsent() { 
        String result = "";
        result = FConsent;
        return result;
    }

    public void setConsent(String value) { 
        FConsent = value;
    }

    public TElSAMLIssuerElement getIssuer() { 
        TElSAMLIssuerElement result = null;
        result = FIssuer;
        return result;
    }

    /**
     * The stored element is later freed by cleanup, so the caller hands over ownership of the
     * value it passes.
     */
    public void setIssuer(TElSAMLIssuerElement value) { 
        FIssuer = value;
    }

    /**
     * Has no setter; FSignature is assigned only by loadFromXML and freed by cleanup.
     */
    public TElXMLSignature getSignature() { 
        TElXMLSignature result = null;
        result = FSignature;
        return result;
    }

    public TElSAMLExtensionsElement getExtensions() { 
        TElSAMLExtensionsElement result = null;
        result = FExtensions;
        return result;
    }

    /**
     * Like setIssuer, this takes ownership: cleanup frees the stored element.
     */
    public void setExtensions(TElSAMLExtensionsElement value) { 
        FExtensions = value;
    }

    public TElSAMLStatusElement getStatus() { 
        TElSAMLStatusElement result = null;
        result = FStatus;
        return result;
    }

    /**
     * The assigned Status is required by saveToXML and is freed by cleanup.
     */
    public void setStatus(TElSAMLStatusElement value) { 
        FStatus = value;
    }

}
