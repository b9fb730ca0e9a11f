package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.TElXMLSignature;

import org.freepascal.rtl.system;

/**
 * Metadata EntityDescriptor (SAML 2.0 metadata, section 2.3.2): the entityID, the role
 * descriptors of one entity (or its AffiliationDescriptor), its Organization, contact persons and
 * additional metadata locations. Loading and saving both require at least one descriptor.
 */
public class TElSAMLEntityDescriptorElement extends TElSAMLMetadataRootElement
{
	protected String FEntityID = SBStrUtils.EmptyString;
	protected String FID = SBStrUtils.EmptyString;
	protected java.util.Date FValidUntil = SBUtils.emptyDateTime();
	protected String FCacheDuration = SBStrUtils.EmptyString;
	protected boolean FSigned;
	protected TElXMLSignature FSignature = null;
	protected ArrayList /* of TElSAMLElement */ FExtensions = new ArrayList();
	protected ArrayList /* of TElSAMLRoleDescriptorElement or TElSAMLAffiliationDescriptorElement */ FDescriptors = new ArrayList();
	protected TElSAMLOrganizationElement FOrganization = null;
	protected ArrayList /* of TElSAMLContactPersonElement */ FContactPersons = new ArrayList();
	protected ArrayList /* of TElSAMLAdditionalMetadataLocationElement */ FAdditionalMetadataLocations = new ArrayList();

	/**
	 * Fields go back to their empty values and list contents are freed; the lists themselves are
	 * kept and freed only in Destroy.
	 */
	private final void cleanup()
	{
		String[] ss = new String[] { FEntityID };
		SBUtils.releaseString(ss);
		FEntityID = ss[0];
		ss = new String[] { FID };
		SBUtils.releaseString(ss);
		FID = ss[0];
		FValidUntil = SBUtils.emptyDateTime();
		ss = new String[] { FCacheDuration };
		SBUtils.releaseString(ss);
		FCacheDuration = ss[0];
		Object[] os = new Object[] { FSignature };
		SBUtils.freeAndNil(os);
		FSignature = (TElXMLSignature) os[0];
		os = new Object[] { FOrganization };
		SBUtils.freeAndNil(os);
		FOrganization = (TElSAMLOrganizationElement) os[0];
		FSigned = false;
		SBXMLSAMLCore.freeList(FExtensions);
		SBXMLSAMLCore.freeList(FDescriptors);
		SBXMLSAMLCore.freeList(FContactPersons);
		SBXMLSAMLCore.freeList(FAdditionalMetadataLocations);
	}

	/**
	 * The descriptor class for a child of EntityDescriptor in the metadata namespace, or null for
	 * a child that is not a descriptor.
	 */
	protected TElSAMLElement createDescriptor(String LocalName)
	{
		TElSAMLElement result = null;
		if (SBStrUtils.stringEquals(LocalName, "RoleDescriptor"))
			result = new TElSAMLRoleDescriptorElement();
		else if (SBStrUtils.stringEquals(LocalName, "IDPSSODescriptor"))
			result = new TElSAMLIDPSSODescriptorElement();
		else if (SBStrUtils.stringEquals(LocalName, "SPSSODescriptor"))
			result = new TElSAMLSPSSODescriptorElement();
		else if (SBStrUtils.stringEquals(LocalName, "AuthnAuthorityDescriptor"))
			result = new TElSAMLAuthnAuthorityDescriptorElement();
		else if (SBStrUtils.stringEquals(LocalName, "AttributeAuthorityDescriptor"))
			result = new TElSAMLAttributeAuthorityDescriptorElement();
		else if (SBStrUtils.stringEquals(LocalName, "PDPDescriptor"))
			result = new TElSAMLPDPDescriptorElement();
		else if (SBStrUtils.stringEquals(LocalName, "AffiliationDescriptor"))
			result = new TElSAMLAffiliationDescriptorElement();
		return result;
	}

	public void Destroy()
	{
		cleanup();
		Object[] os = new Object[] { FExtensions };
		SBUtils.freeAndNil(os);
		FExtensions = (ArrayList) os[0];
		os = new Object[] { FDescriptors };
		SBUtils.freeAndNil(os);
		FDescriptors = (ArrayList) os[0];
		os = new Object[] { FContactPersons };
		SBUtils.freeAndNil(os);
		FContactPersons = (ArrayList) os[0];
		os = new Object[] { FAdditionalMetadataLocations };
		SBUtils.freeAndNil(os);
		FAdditionalMetadataLocations = (ArrayList) os[0];
		super.Destroy();
	}

	public void clear()
	{
		cleanup();
		super.clear();
	}

	/**
	 * Replaces the state with the content of Element. A null element fails with 725003; another
	 * local name, a missing entityID or an entity without descriptors with 725009. A Signature
	 * child is checked when the handler is a TElSAMLSignatureHandler.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement Elem = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode Attr = null;
		TElSAMLElement SAMLElem = null;
		if (Element == null)
			throw new EElSAMLError(725003, "No XML element available.");
		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "EntityDescriptor") != 0)
			throw new EElSAMLError(725009, "Invalid XML element.");
		clear();
		FXMLElement = Element;
		Elem = SBXMLSAMLCore.findChildElement(Element, "Signature", "http://www.w3.org/2000/09/xmldsig#");
		if (Elem != null)
		{
			FSigned = true;
			FSignature = new TElXMLSignature();
			FSignature.loadFromXML(Elem);
			if ((FHandler != null) && (FHandler instanceof TElSAMLSignatureHandler))
			{
				TElXMLDOMElement[] Unprotected = new TElXMLDOMElement[1];
				if (!FHandler.unprotect(Element.getOwnerDocument(), Element, Unprotected))
					throw new EElSAMLError("Element signature is invalid");
			}
		}
		Attr = Element.getAttributes().getNamedItem("entityID");
		if (Attr == null)
			throw new EElSAMLError(725009, "Invalid XML element.");
		FEntityID = ((TElXMLDOMAttr) Attr).getValue();
		Attr = Element.getAttributes().getNamedItem("validUntil");
		if (Attr != null)
			FValidUntil = SBXMLUtils.xmlStringToDateTime(((TElXMLDOMAttr) Attr).getValue());
		Attr = Element.getAttributes().getNamedItem("cacheDuration");
		if (Attr != null)
			FCacheDuration = ((TElXMLDOMAttr) Attr).getValue();
		Attr = Element.getAttributes().getNamedItem("ID");
		if (Attr != null)
			FID = ((TElXMLDOMAttr) Attr).getValue();
		// Children are read in document order, so the descriptors keep the order of the source.
		Node = Element.getFirstChild();
		while (Node != null)
		{
			if ((Node instanceof TElXMLDOMElement) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), SBXMLSAMLCore.xmlSAMLMetadataNamespace) == 0))
			{
				if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Extensions") == 0)
				{
					// Only children outside the metadata namespace are kept as extensions.
					TElXMLDOMNode Sub = Node.getFirstChild();
					while (Sub != null)
					{
						if ((Sub instanceof TElXMLDOMElement) && (system.fpc_unicodestr_compare_equal(Sub.getNamespaceURI(), SBXMLSAMLCore.xmlSAMLMetadataNamespace) != 0))
						{
							SAMLElem = new TElSAMLElement();
							SAMLElem.loadFromXML((TElXMLDOMElement) Sub);
							FExtensions.add(SAMLElem);
						}
						Sub = Sub.getNextSibling();
					}
				}
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Organization") == 0)
				{
					FOrganization = new TElSAMLOrganizationElement();
					FOrganization.loadFromXML((TElXMLDOMElement) Node);
				}
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "ContactPerson") == 0)
				{
					SAMLElem = new TElSAMLContactPersonElement();
					SAMLElem.loadFromXML((TElXMLDOMElement) Node);
					FContactPersons.add(SAMLElem);
				}
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "AdditionalMetadataLocation") == 0)
				{
					SAMLElem = new TElSAMLAdditionalMetadataLocationElement();
					SAMLElem.loadFromXML((TElXMLDOMElement) Node);
					FAdditionalMetadataLocations.add(SAMLElem);
				}
				else
				{
					SAMLElem = createDescriptor(Node.getLocalName());
					if (SAMLElem != null)
					{
						SAMLElem.loadFromXML((TElXMLDOMElement) Node);
						FDescriptors.add(SAMLElem);
					}
				}
			}
			Node = Node.getNextSibling();
		}
		if (FDescriptors.getCount() < 1)
			throw new EElSAMLError(725009, "Invalid XML element.");
	}

	/**
	 * Writes the attributes, Extensions, descriptors, Organization, contact persons and additional
	 * locations in the order of the schema, and signs the element last when it is marked signed
	 * and the handler is a TElSAMLSignatureHandler.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		int I = 0;
		if (FDescriptors.getCount() < 1)
			throw new EElSAMLError(725009, "Invalid XML element.");
		result = SBXMLSAMLCore.createElementNS(Document, SBXMLSAMLCore.xmlSAMLMetadataNamespace, "EntityDescriptor");
		result.setAttribute("entityID", FEntityID);
		// As in the other descriptors, cacheDuration and validUntil are each written when set.
		if ((FCacheDuration == null ? 0 : FCacheDuration.length()) > 0)
			result.setAttribute("cacheDuration", FCacheDuration);
		if (!SBUtils.isEmptyDateTime(FValidUntil))
			result.setAttribute("validUntil", SBXMLSAMLCore.dateTimeToString(FValidUntil));
		if ((FID == null ? 0 : FID.length()) > 0)
			result.setAttribute("ID", FID);
		if (FExtensions.getCount() > 0)
		{
			Elem = SBXMLSAMLCore.createElementNS(Document, SBXMLSAMLCore.xmlSAMLMetadataNamespace, "Extensions");
			result.appendChild(Elem);
			for (I = 0; I <= FExtensions.getCount() - 1; I++)
				Elem.appendChild(((TElSAMLElement) FExtensions.getItem(I)).saveToXML(Document));
		}
		for (I = 0; I <= FDescriptors.getCount() - 1; I++)
			result.appendChild(((TElSAMLElement) FDescriptors.getItem(I)).saveToXML(Document, Formatter));
		if (FOrganization != null)
			result.appendChild(FOrganization.saveToXML(Document, Formatter));
		for (I = 0; I <= FContactPersons.getCount() - 1; I++)
			result.appendChild(((TElSAMLElement) FContactPersons.getItem(I)).saveToXML(Document, Formatter));
		for (I = 0; I <= FAdditionalMetadataLocations.getCount() - 1; I++)
			result.appendChild(((TElSAMLElement) FAdditionalMetadataLocations.getItem(I)).saveToXML(Document, Formatter));
		if (FSigned && (FHandler != null) && (FHandler instanceof TElSAMLSignatureHandler))
			FHandler.protect(Document, result);
		return result;
	}

	public String getEntityID()
	{
		String result = "";
		result = FEntityID;
		return result;
	}

	/**
	 * An md:entityIDType value is at most 1024 characters long.
	 */
	public void setEntityID(String Value)
	{
		if ((Value == null ? 0 : Value.length()) <= 1024)
			FEntityID = Value;
		else
			throw new EElSAMLError(SBXMLSAMLMetadata.SWrongEntityIDTypeValue);
	}

	public boolean getSigned()
	{
		boolean result = false;
		result = FSigned;
		return result;
	}

	/**
	 * Only affects saveToXML; signing also needs a TElSAMLSignatureHandler as the handler.
	 */
	public void setSigned(boolean Value)
	{
		FSigned = Value;
	}

	/**
	 * The live list of role descriptors (and the AffiliationDescriptor); its items are owned and
	 * freed by this element.
	 */
	public ArrayList getDescriptors()
	{
		ArrayList result = null;
		result = FDescriptors;
		return result;
	}

}
