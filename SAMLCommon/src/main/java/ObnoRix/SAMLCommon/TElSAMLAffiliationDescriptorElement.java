/*
 * Models a SAML 2.0 metadata AffiliationDescriptor, which holds an owner ID, optional ID,
 * validUntil and cacheDuration attributes, extension elements, affiliate member strings, key
 * descriptors and an optional XML signature. loadFromXML clears the object and checks any
 * Signature child through FHandler when that is a TElSAMLSignatureHandler. It then reads the
 * attributes and children. saveToXML rebuilds the element and, when FSigned is set, has the
 * handler protect it after all children are appended. Both directions require at least one
 * affiliate member, and clear and Destroy share cleanup to reset the fields and lists.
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

import org.freepascal.rtl.system;

public class TElSAMLAffiliationDescriptorElement extends TElSAMLElement {

	protected String FAffiliationOwnerID = SBStrUtils.EmptyString;
	protected String FID = SBStrUtils.EmptyString;
	/**
	 * Holds the empty date until set; saveToXML omits validUntil while it is empty.
	 */
	protected java.util.Date FValidUntil = SBUtils.emptyDateTime();
	protected String FCacheDuration = SBStrUtils.EmptyString;
	/**
	 * Set by loadFromXML when a Signature child exists; on save it decides whether the handler is
	 * asked to protect the output.
	 */
	protected boolean FSigned;
	protected TElXMLSignature FSignature = null;
	protected ArrayList FExtensions = new ArrayList();
	/**
	 * Plain strings; when read from XML each is at most 1024 characters.
	 */
	protected TElStringList FAffiliateMembers = new TElStringList();
	protected ArrayList FKeyDescriptors = new ArrayList();

	/**
	 * Resets every scalar field to its default and frees the signature; extension and key
	 * descriptor lists go through SBXMLSAMLCore.freeList, while member strings are only cleared.
	 */
	private final void cleanup() {
		String[] ss = new String[] { FAffiliationOwnerID };
		SBUtils.releaseString(ss);
		FAffiliationOwnerID = ss[0];
		String[] ss1 = new String[] { FID };
		SBUtils.releaseString(ss1);
		FID = ss1[0];
		FValidUntil = SBUtils.emptyDateTime();
		String[] ss2 = new String[] { FCacheDuration };
		SBUtils.releaseString(ss2);
		FCacheDuration = ss2[0];
		Object[] os = new Object[] { FSignature };
		SBUtils.freeAndNil(os);
		FSignature = (TElXMLSignature) os[0];
		FSigned = false;
		SBXMLSAMLCore.freeList(FExtensions);
		SBXMLSAMLCore.freeList(FKeyDescriptors);
		FAffiliateMembers.clear();
	}

	public final void setAffiliationOwnerID(String Value) {
		// A null value counts as length 0 and is accepted; 1025 characters or more raise
		// EElSAMLError and keep the old value.
		if ((Value == null ? 0 : Value.length()) <= 1024) {
			FAffiliationOwnerID = Value;
		} else {
			throw new EElSAMLError("md:entityIDType values are limited to 1024 characters length");
		}
	}

	/**
	 * cleanup runs before the lists are freed because it needs them to release their contents.
	 */
	public void Destroy() {
		cleanup();
		Object[] os = new Object[] { FExtensions };
		SBUtils.freeAndNil(os);
		FExtensions = (ArrayList) os[0];
		Object[] os1 = new Object[] { FAffiliateMembers };
		SBUtils.freeAndNil(os1);
		FAffiliateMembers = (TElStringList) os1[0];
		Object[] os2 = new Object[] { FKeyDescriptors };
		SBUtils.freeAndNil(os2);
		FKeyDescriptors = (ArrayList) os2[0];
		super.Destroy();
	}

	public void clear() {
		cleanup();
		super.clear();
	}

	public void loadFromXML(TElXMLDOMElement Element) {
		TElXMLDOMElement Elem = null;
		TElXMLDOMNode Node = null;
		TElXMLNodeSet Nodes = null;
		TElXMLDOMNode Attr = null;
		TElSAMLElement SAMLElem = null;
		TElXMLNamespaceMap NSMap = null;
		int I = 0;
		if (Element == null) {
			throw new EElSAMLError(725003, "No XML element available.");
		}
		if (!(system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AffiliationDescriptor") == 0)) {
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		// clear runs before anything is read, so earlier content is gone even if reading then
		// fails.
		clear();
		FXMLElement = Element;
		// With no handler, or a handler of another type, a found signature is loaded but not
		// checked.
		Elem = SBXMLSAMLCore.findChildElement(Element, "Signature", "http://www.w3.org/2000/09/xmldsig#");
		if (Elem != null) {
			FSigned = true;
			FSignature = new TElXMLSignature();
			FSignature.loadFromXML(Elem);
			if (( FHandler != null) && (FHandler instanceof TElSAMLSignatureHandler)) {
				TElXMLDOMElement[] Unprotected = new TElXMLDOMElement[1];
				// unprotect returning false aborts the load before any attribute is read.
				if (!(((TElSAMLSignatureHandler) FHandler).unprotect((TElXMLDOMDocument) Element.getOwnerDocument(), Element, Unprotected))) {
					throw new EElSAMLError("Element signature is invalid");
				}
			}
		}
		// affiliationOwnerID is required; validUntil, cacheDuration and ID keep their defaults
		// when absent.
		Attr = Element.getAttributes().getNamedItem("affiliationOwnerID");
		if (Attr == null) {
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		FAffiliationOwnerID = ((TElXMLDOMAttr) Attr).getValue();
		Attr = Element.getAttributes().getNamedItem("validUntil");
		if (Attr != null) {
			FValidUntil = SBXMLUtils.xmlStringToDateTime(((TElXMLDOMAttr) Attr).getValue());
		}
		Attr = Element.getAttributes().getNamedItem("cacheDuration");
		if (Attr != null) {
			FCacheDuration = ((TElXMLDOMAttr) Attr).getValue();
		}
		Attr = Element.getAttributes().getNamedItem("ID");
		if (Attr != null) {
			FID = ((TElXMLDOMAttr) Attr).getValue();
		}
		Elem = SBXMLSAMLCore.findChildElement(Element, "Extensions", "urn:oasis:names:tc:SAML:2.0:metadata");
		if (Elem != null) {
			Node = Elem.getFirstChild();
			while (Node != null) {
				// Only element children outside the metadata namespace become extensions, each
				// loaded as a generic TElSAMLElement.
				if (Node instanceof TElXMLDOMElement && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:metadata") != 0)) {
					SAMLElem = new TElSAMLElement();
					SAMLElem.loadFromXML((TElXMLDOMElement) Node);
					FExtensions.add(SAMLElem);
				}
				Node = Node.getNextSibling();
			}
		}
		// The md prefix must be bound to the metadata namespace for selectNodes; the map and node
		// set are freed in finally even when a member is too long.
		NSMap = new TElXMLNamespaceMap();
		try {
			NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
			Nodes = Element.selectNodes("md:AffiliateMember", NSMap);
			if (Nodes != null) {
				int stop = Nodes.getCount()-1;
				if (stop >= I) {
					I--;
					do {
						I++;
						// A member text longer than 1024 characters aborts the load, matching the
						// limit in setAffiliationOwnerID.
						if ((((TElXMLDOMElement) Nodes.getNode(I)).getTextContent() == null ? 0 : (((TElXMLDOMElement) Nodes.getNode(I)).getTextContent()).length()) <= 1024) {
							FAffiliateMembers.add(((TElXMLDOMElement) Nodes.getNode(I)).getTextContent());
						} else {
							throw new EElSAMLError(725009, "Invalid XML element.");
						}
					} while (!(I == stop));
				}
			}
		} finally {
			Object[] os = new Object[] { Nodes };
			SBUtils.freeAndNil(os);
			Nodes = (TElXMLNodeSet) os[0];
			Object[] os1 = new Object[] { NSMap };
			SBUtils.freeAndNil(os1);
			NSMap = (TElXMLNamespaceMap) os1[0];
		}
		// Zero AffiliateMember children is rejected, after the list has been read.
		if (FAffiliateMembers.getCount() < 1) {
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		I = 0;
		NSMap = new TElXMLNamespaceMap();
		try {
			NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
			Nodes = Element.selectNodes("md:KeyDescriptor", NSMap);
			if (Nodes != null) {
				int stop = Nodes.getCount()-1;
				if (stop >= I) {
					I--;
					do {
						I++;
						// Each KeyDescriptor child is parsed by TElSAMLKeyDescriptorElement and
						// kept in document order.
						SAMLElem = new TElSAMLKeyDescriptorElement();
						SAMLElem.loadFromXML((TElXMLDOMElement) Nodes.getNode(I));
						FKeyDescriptors.add(SAMLElem);
					} while (!(I == stop));
				}
			}
		} finally {
			Object[] os = new Object[] { Nodes };
			SBUtils.freeAndNil(os);
			Nodes = (TElXMLNodeSet) os[0];
			Object[] os1 = new Object[] { NSMap };
			SBUtils.freeAndNil(os1);
			NSMap = (TElXMLNamespaceMap) os1[0];
		}
		return;
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Sub = null;
		int I = 0;
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "AffiliationDescriptor");
		// cacheDuration is written when it is non-empty, and validUntil when it is not the empty
		// date; both may appear together.
		if ((FCacheDuration == null ? 0 : FCacheDuration.length()) > 0) {
			result.setAttribute("cacheDuration", FCacheDuration);
		}
		if (!SBUtils.isEmptyDateTime(FValidUntil)) {
			result.setAttribute("validUntil", SBXMLSAMLCore.dateTimeToString(FValidUntil));
		}
		if ((FID == null ? 0 : FID.length()) > 0) {
			result.setAttribute("ID", FID);
		}
		// affiliationOwnerID is written unconditionally, even when empty.
		result.setAttribute("affiliationOwnerID", FAffiliationOwnerID);
		// The Extensions wrapper is created only for a non-empty list, so no extensions means no
		// wrapper element.
		if (FExtensions.getCount() > 0) {
			Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "Extensions");
			result.appendChild(Elem);
			int stop = FExtensions.getCount()-1;
			I = 0;
			if (stop >= I) {
				I--;
				do {
					I++;
					Sub = ((TElSAMLElement) FExtensions.getItem(I)).saveToXML(Document);
					Elem.appendChild(Sub);
				} while (!(I == stop));
			}
		}
		// With no members nothing further is written and EElSAMLError is raised, although the
		// element and its attributes were already built.
		if (FAffiliateMembers.getCount() >= 1) {
			int stop = FAffiliateMembers.getCount()-1;
			I = 0;
			if (stop >= I) {
				I--;
				do {
					I++;
					Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "AffiliateMember");
					Elem.setTextContent(FAffiliateMembers.getString(I));
					result.appendChild(Elem);
				} while (!(I == stop));
			}
			// Key descriptors are appended after all AffiliateMember elements.
			I = 0;
			stop = FKeyDescriptors.getCount()-1;
			if (stop >= I) {
				I--;
				do {
					I++;
					Elem = ((TElSAMLElement) FKeyDescriptors.getItem(I)).saveToXML(Document);
					result.appendChild(Elem);
				} while (!(I == stop));
			}
			// Protection comes last so the handler sees the element with every child in place;
			// FSigned alone is not enough, a TElSAMLSignatureHandler must also be set.
			if (( FSigned) && (FHandler != null && (FHandler instanceof TElSAMLSignatureHandler))) {
				((TElSAMLSignatureHandler) FHandler).protect(Document, result);
			}
		} else {
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		return result;
	}

	public boolean getSigned() {
		return FSigned;
	}

	public void setSigned(boolean Value) {
		FSigned = Value;
	}

	public String getAffiliationOwnerID() {
		return FAffiliationOwnerID;
	}

	public String getID() {
		return FID;
	}

	public void setID(String Value) {
		FID = Value;
	}

	public java.util.Date getValidUntil() {
		java.util.Date result = null;
		result = FValidUntil;
		return result;
	}

	public void setValidUntil(java.util.Date Value) {
		FValidUntil = Value;
	}

	public String getCacheDuration() {
		return FCacheDuration;
	}

	public void setCacheDuration(String Value) {
		FCacheDuration = Value;
	}

	public TElXMLSignature getSignature() {
		return FSignature;
	}

	/**
	 * Returns the list itself, not a copy, so items the caller adds are written by saveToXML.
	 */
	public ArrayList getExtensions() {
		return FExtensions;
	}

	/**
	 * The live member list; strings added here are not length-checked and are written as they are.
	 */
	public TElStringList getAffiliateMembers() {
		return FAffiliateMembers;
	}

	public ArrayList getKeyDescriptors() {
		return FKeyDescriptors;
	}

}
