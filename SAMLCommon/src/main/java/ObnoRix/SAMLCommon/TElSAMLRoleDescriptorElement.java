/*
 * Reads a SAML 2.0 metadata role descriptor from an XML DOM element into fields and writes those
 * fields back out as a new element. loadFromXML first resets all state through clear(). It then
 * verifies an enveloped signature through the handler when one is present, reads the attributes,
 * and insists on a protocol list that contains the SAML 2.0 protocol URI. Finally it builds child
 * objects for extensions, organization, contact persons and key descriptors. saveToXML emits the
 * same data and lets a signature handler protect the result when the signed flag is set. cleanup()
 * is shared by clear() and Destroy(), and Destroy() also frees the list objects themselves.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;
import ObnoRix.XMLSecurity.TElXMLSignature;

import java.util.Date;

public class TElSAMLRoleDescriptorElement extends TElSAMLElement
{
	/**
	 * Local name that loadFromXML compares against the input element and that saveToXML uses for
	 * the element it creates.
	 */
	protected String FElementName;
	/**
	 * Set by loadFromXML when a Signature child is found, or by setSigned; saveToXML only calls
	 * the handler's protect when this is true.
	 */
	protected boolean FSigned;
	protected String FID;
	/**
	 * An empty date from SBUtils.emptyDateTime() marks the attribute as absent, and saveToXML then
	 * omits validUntil.
	 */
	protected Date FValidUntil;
	protected String FCacheDuration;
	protected TElStringList FProtocolSupportEnumeration;
	protected String FErrorURL;
	/**
	 * Created only by loadFromXML, and freed by cleanup() together with the organization.
	 */
	protected TElXMLSignature FSignature;
	/**
	 * The three lists own their items: cleanup() frees the items through SBXMLSAMLCore.freeList
	 * but keeps the lists so they can be refilled.
	 */
	protected ArrayList /* of TElSAMLElement */ FExtensions;
	protected ArrayList /* of TElSAMLKeyDescriptorElement */ FKeyDescriptors;
	protected TElSAMLOrganizationElement FOrganization;
	protected ArrayList /* of TElSAMLContactPersonElement */ FContactPersons;
	
	/**
	 * Restores the constructor defaults and frees the owned child objects. Each string or object
	 * is passed in a one-element array so the helper can replace the reference, and the value read
	 * back from the array is stored in the field.
	 */
	private final void cleanup()
	{
	    String[] ss = new String[] {FID};
	    SBUtils.releaseString(ss);
	    FID = ss[0];
	    FValidUntil = SBUtils.emptyDateTime();
	    ss = new String[] {FCacheDuration};
	    SBUtils.releaseString(ss);
	    FCacheDuration = ss[0];
	    // the SAML 2.0 protocol is always listed by default
	    FProtocolSupportEnumeration.clear();
	    FProtocolSupportEnumeration.add("urn:oasis:names:tc:SAML:2.0:protocol");
	    ss = new String[] {FErrorURL};
	    SBUtils.releaseString(ss);
	    FErrorURL = ss[0];
	    Object[] os = new Object[] {FSignature};
	    SBUtils.freeAndNil(os);
	    FSignature = (TElXMLSignature) os[0];
	    os = new Object[] {FOrganization};
	    SBUtils.freeAndNil(os);
	    FOrganization = (TElSAMLOrganizationElement) os[0];
	    FSigned = false;
	    SBXMLSAMLCore.freeList(FExtensions);
	    SBXMLSAMLCore.freeList(FKeyDescriptors);
	    SBXMLSAMLCore.freeList(FContactPersons);
	}
	
	/**
	 * Sets the same defaults that cleanup() restores, so a fresh object and a cleared one look
	 * alike.
	 */
	public TElSAMLRoleDescriptorElement()
	{
		super();
		FElementName = "RoleDescriptor";
        FID = SBStrUtils.EmptyString;
        FValidUntil = SBUtils.emptyDateTime();
        FCacheDuration = SBStrUtils.EmptyString;
    	FProtocolSupportEnumeration = new TElStringList();
    	FProtocolSupportEnumeration.add("urn:oasis:names:tc:SAML:2.0:protocol");
    	FErrorURL = SBStrUtils.EmptyString;
    	FSignature = null;
    	FOrganization = null;
    	FExtensions = new ArrayList();
    	FKeyDescriptors = new ArrayList();
    	FContactPersons = new ArrayList();
	}
	
    /**
     * cleanup() has to run first because it frees the list items, and the list objects are freed
     * only after that; super.Destroy() runs last.
     */
    public void Destroy()
    {
        cleanup();
        Object[] os = new Object[] {FExtensions};
        SBUtils.freeAndNil(os);
        FExtensions = (ArrayList) os[0];
        os = new Object[] {FProtocolSupportEnumeration};
        SBUtils.freeAndNil(os);
        FProtocolSupportEnumeration = (TElStringList) os[0];
        os = new Object[] {FContactPersons};
        SBUtils.freeAndNil(os);
        FContactPersons = (ArrayList) os[0];
        os = new Object[] {FKeyDescriptors};
        SBUtils.freeAndNil(os);
        FKeyDescriptors = (ArrayList) os[0];
    	String[] ss = new String[] {FElementName};
    	SBUtils.releaseString(ss);
    	FElementName = ss[0];
        super.Destroy();
    }

    public void clear()
    {
        // The local cleanup runs before the base class clear, so role-descriptor children are
        // freed before the inherited state is reset.
        cleanup();
        super.clear();
    }
    
    /**
     * Throws EElSAMLError when the element is null or its local name differs from FElementName;
     * only the local name is compared, not the namespace.
     */
    public void loadFromXML(TElXMLDOMElement Element)
    {
        String[] URIs = {};
        TElXMLDOMNode Node = null;
        TElXMLNamespaceMap NSMap = null;
        TElXMLNodeSet Nodes = null;
        TElXMLDOMNode Attr = null;
        TElSAMLElement SAMLElem = null;
        TElXMLDOMElement Elem = null;
        boolean HasProto = false;
        int i = 0;

        if (Element == null)
            throw new EElSAMLError(725003, "No XML element available.");

        if (FElementName.equals(Element.getLocalName()))
        {
            // Clearing before any field is filled frees the children of an earlier load and resets
            // the optional attributes, so an attribute missing from this element keeps its
            // default.
            clear();
            FXMLElement = Element;

            // The Signature child is looked up in the XML-DSig namespace, and its presence alone
            // is enough to set FSigned.
            Elem = SBXMLSAMLCore.findChildElement(Element, "Signature", "http://www.w3.org/2000/09/xmldsig#");
            if (Elem != null)
            {
                FSigned = true;
                FSignature = new TElXMLSignature();
                FSignature.loadFromXML(Elem);

                // Verification happens only when the handler is a TElSAMLSignatureHandler; if
                // unprotect returns false, loading stops with an error before any attribute is
                // read.
                if ((FHandler != null) && (FHandler instanceof TElSAMLSignatureHandler))
                {
                    // Attr is reused to hold the owner document, which is cast to
                    // TElXMLDOMDocument for the unprotect call.
                    Attr = Element.getOwnerDocument();
                    if (!((TElSAMLSignatureHandler)FHandler).unprotect((TElXMLDOMDocument)Attr, Element, 
                            new TElXMLDOMElement[]{Elem}))
                        throw new EElSAMLError("Element signature is invalid");
                }
            }

            // Each optional attribute overwrites its default only when it is present on the
            // element.
            Attr = Element.getAttributes().getNamedItem("validUntil");
            if (Attr != null)
                FValidUntil = SBXMLUtils.xmlStringToDateTime(((TElXMLDOMAttr) Attr).getValue());
            Attr = Element.getAttributes().getNamedItem("cacheDuration");
            if (Attr != null)
                FCacheDuration = ((TElXMLDOMAttr) Attr).getValue();
            Attr = Element.getAttributes().getNamedItem("ID");
            if (Attr != null)
                FID = ((TElXMLDOMAttr) Attr).getValue();
            Attr = Element.getAttributes().getNamedItem("errorURL");
            if (Attr != null)
                FErrorURL = ((TElXMLDOMAttr) Attr).getValue();

            // A missing protocolSupportEnumeration attribute makes the element invalid.
            Attr = Element.getAttributes().getNamedItem("protocolSupportEnumeration");
            if (Attr == null)
                throw new EElSAMLError(725009, "Invalid XML element.");

            HasProto = false;
            // The value is split on single spaces. The default entry that clear() put back is
            // dropped first, then each part is appended.
            FProtocolSupportEnumeration.clear();
            // For example, "urn:x urn:oasis:names:tc:SAML:2.0:protocol" yields two entries and
            // sets HasProto, while "urn:x" alone yields one entry and leads to the error below.
            URIs = SBStrUtils.stringSplit(((TElXMLDOMAttr) Attr).getValue(), ' ', true);
            for (i = 0; i <= (URIs != null ? URIs.length : 0) - 1; i++)
            {
                FProtocolSupportEnumeration.add(URIs[i]);
                if (SBStrUtils.stringEquals(URIs[i], "urn:oasis:names:tc:SAML:2.0:protocol"))
                    HasProto = true;
            }
            if (!HasProto)
                throw new EElSAMLError(725009, "Invalid XML element.");

            // Extensions: only child elements outside the metadata namespace are kept
            Elem = SBXMLSAMLCore.findChildElement(Element, "Extensions", "urn:oasis:names:tc:SAML:2.0:metadata");
            if (Elem != null)
            {
                // Only the direct children of Extensions are walked; text and comment nodes are
                // skipped.
                Node = Elem.getFirstChild();
                while (Node != null)
                {
                    if (!(Node instanceof TElXMLDOMElement))
                        {Node = Node.getNextSibling(); continue;}

                    if ("urn:oasis:names:tc:SAML:2.0:metadata".equals(Node.getNamespaceURI()))
                        {Node = Node.getNextSibling(); continue;}

                    // Each foreign element is loaded into a generic TElSAMLElement, which the
                    // FExtensions list then owns.
                    SAMLElem = new TElSAMLElement();
                    SAMLElem.loadFromXML((TElXMLDOMElement)Node);
                    FExtensions.add(SAMLElem);

                    Node = Node.getNextSibling();
                }
            }

            Elem = SBXMLSAMLCore.findChildElement(Element, "Organization", "urn:oasis:names:tc:SAML:2.0:metadata");
            if (Elem != null)
            {
                FOrganization = new TElSAMLOrganizationElement();
                FOrganization.loadFromXML(Elem);
            }
            
            // The namespace map binds the md prefix used by the query. The node set and the map
            // are freed in the finally block even when loading a child throws.
            NSMap = new TElXMLNamespaceMap();
            try
            {
                NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");

                Nodes = Element.selectNodes("md:ContactPerson", NSMap);
                if (Nodes != null)
                {
                    for (i = 0; i <= Nodes.getCount() - 1; i++)
                    {
                        // Each match becomes a TElSAMLContactPersonElement held in
                        // FContactPersons; these are read before key descriptors, although
                        // saveToXML writes them last.
                        SAMLElem = new TElSAMLContactPersonElement();
                        SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i));
                        FContactPersons.add(SAMLElem);
                    }
                }
            }
            finally
            {
                Object[] os = new Object[] {Nodes};
                SBUtils.freeAndNil(os);
                Nodes = (TElXMLNodeSet) os[0];
                os = new Object[] {NSMap};
                SBUtils.freeAndNil(os);
                NSMap = (TElXMLNamespaceMap) os[0];
            }
            
            NSMap = new TElXMLNamespaceMap();
            try
            {
                NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");

                // Same pattern as for contact persons, with a fresh namespace map and node set
                // that are freed in the finally block.
                Nodes = Element.selectNodes("md:KeyDescriptor", NSMap);
                if (Nodes != null)
                {
                    for (i = 0; i <= Nodes.getCount() - 1; i++)
                    {
                        SAMLElem = new TElSAMLKeyDescriptorElement();
                        SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i));
                        FKeyDescriptors.add(SAMLElem);
                    }
                }
            }
            finally
            {
                Object[] os = new Object[] {Nodes};
                SBUtils.freeAndNil(os);
                Nodes = (TElXMLNodeSet) os[0];
                os = new Object[] {NSMap};
                SBUtils.freeAndNil(os);
                NSMap = (TElXMLNamespaceMap) os[0];
            }
        }
        else
        {
            // Reached when the local name does not match FElementName.
            throw new EElSAMLError(725009, "Invalid XML element.");
        }
    }
    
    /**
     * Child order here is Extensions, KeyDescriptor, Organization, then ContactPerson.
     */
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
    	// Builds a new element in the metadata namespace from the current fields; the input
    	// document is only used to create nodes.
    	TElXMLDOMElement result = null;
    	String s_proto = SBStrUtils.EmptyString;
        TElXMLDOMElement Elem = null;
        TElXMLDOMElement Sub = null;
        int i = 0;
        
        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", FElementName);
        
        s_proto = SBStrUtils.EmptyString;
        // Joins the entries with single spaces and no trailing space: ["A", "B"] becomes "A B". An
        // empty list still writes the attribute with an empty value.
        for (i = 0; i <= FProtocolSupportEnumeration.getCount() - 1; i++)
        {
            if (i == FProtocolSupportEnumeration.getCount() - 1)
                s_proto = s_proto + FProtocolSupportEnumeration.getString(i);
            else
                s_proto = s_proto + FProtocolSupportEnumeration.getString(i) + " ";
        }
        result.setAttribute("protocolSupportEnumeration", s_proto);
        String[] ss = new String[] {s_proto};
        SBUtils.releaseString(ss);
        s_proto = ss[0];

        // validUntil is written when the date is not empty, and cacheDuration when the string is
        // non-empty; both may appear together.
        if (FCacheDuration != null && FCacheDuration.length() > 0)
            result.setAttribute("cacheDuration", FCacheDuration);
        if (!SBUtils.isEmptyDateTime(FValidUntil))
        {
            result.setAttribute("validUntil", SBXMLSAMLCore.dateTimeToString(FValidUntil));
        }

        // ID and errorURL are written only when they are non-null and non-empty.
        if (FID != null && FID.length() > 0)
            result.setAttribute("ID", FID);

        if (FErrorURL != null && FErrorURL.length() > 0)
            result.setAttribute("errorURL", FErrorURL);

        // The Extensions wrapper is created only when at least one extension exists, and each
        // extension writes its own element inside it.
        if (FExtensions.getCount() > 0)
        {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "Extensions");
            result.appendChild(Elem);

            for (i = 0; i <= FExtensions.getCount() - 1; i++)
            {
                Sub = ((TElSAMLElement)(FExtensions.getItem(i))).saveToXML(Document);
                Elem.appendChild(Sub);
            }
        }

        for (i = 0; i <= FKeyDescriptors.getCount() - 1; i++)
        {
            Elem = ((TElSAMLElement)(FKeyDescriptors.getItem(i))).saveToXML(Document);
            result.appendChild(Elem);
        }

        if (FOrganization != null)
        {
            Elem = FOrganization.saveToXML(Document);
            result.appendChild(Elem);
        }

        for (i = 0; i <= FContactPersons.getCount() - 1; i++)
        {
            Elem = ((TElSAMLElement)(FContactPersons.getItem(i))).saveToXML(Document);
            result.appendChild(Elem);
        }

        // protect runs after every child has been appended, so the handler sees the complete
        // element.
        if (FSigned && (FHandler != null) && (FHandler instanceof TElSAMLSignatureHandler))
        {
            ((TElSAMLSignatureHandler)FHandler).protect(Document, result);
        }
      
    	return result;
    }
    
    public boolean getSigned()
    {
    	boolean result = false;
    	result = FSigned;
    	return result;
    }
    
    /**
     * Setting true makes saveToXML ask a TElSAMLSignatureHandler handler to protect the output.
     */
    public void setSigned(boolean value)
    {
    	FSigned = value;
    }
    
    public String getID()
    {
    	String result = "";
    	result = FID;
    	return result;
    }
    
    public void setID(String value)
    {
    	FID = value;
    }
    
    /**
     * Returns the empty date from SBUtils.emptyDateTime() when no validUntil was loaded or set.
     */
    public Date getValidUntil()
    {
    	Date result = SBUtils.emptyDateTime();
    	result = FValidUntil;
    	return result;
    }
    
    public void setValidUntil(Date value)
    {
    	FValidUntil = value;
    }
    
    public String getCacheDuration()
    {
    	String result = "";
        result = FCacheDuration;
        return result;
    }
    
    public void setCacheDuration(String value)
    {
    	FCacheDuration = value;
    }
    
    /**
     * Returns the live list, so callers that add or remove entries change what saveToXML writes;
     * after a load it holds exactly the parsed entries.
     */
    public TElStringList getProtocolSupportEnumeration()
    {
    	TElStringList result = null;
    	result = FProtocolSupportEnumeration;
    	return result;
    }
    
    public String getErrorURL()
    {
    	String result = "";
        result = FErrorURL;
        return result;
    }
    
    public void setErrorURL(String value)
    {
    	FErrorURL = value;
    }
    
    public TElXMLSignature getSignature()
    {
    	TElXMLSignature result = null;
        result = FSignature;
        return result;
    }
    
    /**
     * Returns the live owning list; any TElSAMLElement added here is written under Extensions and
     * is freed by clear() or Destroy().
     */
    public ArrayList /*of TElSAMLElement*/ getExtensions()
    {
    	ArrayList result = null;
        result = FExtensions;
        return result;
    }
    
    /**
     * Items are cast to TElSAMLElement when saved, so anything added must be of that type.
     */
    public ArrayList /*of TElSAMLKeyDescriptorElement*/ getKeyDescriptors()
    {
    	ArrayList result = null;
        result = FKeyDescriptors;
        return result;
    }
    
    public TElSAMLOrganizationElement getOrganization()
    {
    	TElSAMLOrganizationElement result = null;
        result = FOrganization;
        return result;
    }
    
    /**
     * cleanup() frees whatever FOrganization holds, so the assigned object becomes owned by this
     * element.
     */
    public void setOrganization(TElSAMLOrganizationElement value)
    {
    	FOrganization = value;
    }
    
    /**
     * Returns the live owning list; items added here are freed by clear() or Destroy().
     */
    public ArrayList /*of TElSAMLContactPersonElement*/ getContactPersons()
    {
    	ArrayList result = null;
        result = FContactPersons;
        return result;
    }
}
