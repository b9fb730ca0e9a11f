/*
 * Reads and writes the common header of SAML protocol requests: the ID, Version and IssueInstant
 * attributes, the optional Destination and Consent attributes, and optional Issuer, Signature and
 * Extensions children. getInstance picks a concrete request subclass from the root element's local
 * name, and loadFromXML then fills the fields. loadFromXML checks the element against
 * FElementName, so that name must match the element being read. When a signature child is present
 * and a signature handler is attached, loading verifies it; when FSigned is set, doAfterSave lets
 * the handler protect the saved element.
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

import org.freepascal.rtl.system;

public class TElSAMLRequestAbstractType extends TElSAMLElement {
	protected String FElementName;
	protected boolean FSigned;
	protected String FID;
	protected String FVersion = "2.0";
	protected java.util.Date FIssueInstant;
	protected String FDestination;
	protected String FConsent = SBStrUtils.EmptyString;
	protected TElSAMLIssuerElement FIssuer;
	protected TElXMLSignature FSignature;
	protected TElSAMLExtensionsElement FExtensions;

	/**
	 * Shared by clear and Destroy. It frees the Issuer, Signature and Extensions objects, so any
	 * object assigned through a setter is owned here and freed with it. FIssueInstant and
	 * FElementName are not reset.
	 */
	private final void cleanup() {
		String[] idRef = new String[] { FID };
		SBUtils.releaseString(idRef);
		FID = idRef[0];

		String[] versionRef = new String[] { FVersion };
		SBUtils.releaseString(versionRef);
		FVersion = versionRef[0];

		String[] destinationRef = new String[] { FDestination };
		SBUtils.releaseString(destinationRef);
		FDestination = destinationRef[0];

		String[] consentRef = new String[] { FConsent };
		SBUtils.releaseString(consentRef);
		FConsent = consentRef[0];

		Object[] issuerRef = new Object[] { FIssuer };
		SBUtils.freeAndNil(issuerRef);
		FIssuer = (TElSAMLIssuerElement) issuerRef[0];

		Object[] signatureRef = new Object[] { FSignature };
		SBUtils.freeAndNil(signatureRef);
		FSignature = (TElXMLSignature) signatureRef[0];

		Object[] extensionsRef = new Object[] { FExtensions };
		SBUtils.freeAndNil(extensionsRef);
		FExtensions = (TElSAMLExtensionsElement) extensionsRef[0];

		FSigned = false;
	}

	/**
	 * Protects Res only when FSigned is set and the handler is a TElSAMLSignatureHandler; in every
	 * other case the element is left as it is.
	 */
	protected final void doAfterSave(TElXMLDOMDocument Document,
		TElXMLDOMElement Res) {
		
		TElSAMLRequestAbstractType type = this;			
		if (type.FSigned && ((TElSAMLElement)type).FHandler!= null
			&& super.FHandler instanceof TElSAMLSignatureHandler)
			super.FHandler.protect(Document, Res);
	}

	/**
	 * A fresh ID is generated so that a new request can be saved without setting one; loadFromXML
	 * replaces it.
	 */
	public TElSAMLRequestAbstractType() {
		FSigned = false;
		FID = SBXMLSAMLCore.generateID();
	}

	@Override public void Destroy() {
		cleanup();
		super.Destroy();
	}

	/**
	 * The choice rests only on the local name of the document element; the cl argument is not
	 * consulted and the namespace is not checked. For example, a root named LogoutRequest gives a
	 * new TElSAMLLogoutRequestElement, and any unlisted name gives null. The returned object is
	 * not yet loaded.
	 */
	public static TElSAMLRequestAbstractType 
		getInstance(Class<? extends TElSAMLRequestAbstractType> cl, TElXMLDOMDocument Doc) {

		TElSAMLRequestAbstractType result = null;
		TElXMLDOMElement Elem;

		Elem = Doc.getDocumentElement();
		if (system.fpc_unicodestr_compare_equal(Elem.getLocalName(), "AssertionIDRequest") == 0)
			result = new TElSAMLAssertionIDRequestElement();
		else if (system.fpc_unicodestr_compare_equal(Elem.getLocalName(), "SubjectQuery") == 0)
			result = new TElSAMLSubjectQueryElement();
		else if (system.fpc_unicodestr_compare_equal(Elem.getLocalName(), "AuthnQuery") == 0)
			result = new TElSAMLAuthnQueryElement();
		else if (system.fpc_unicodestr_compare_equal(Elem.getLocalName(), "AttributeQuery") == 0)
			result = new TElSAMLAttributeQueryElement();
		else if (system.fpc_unicodestr_compare_equal(Elem.getLocalName(), "AuthzDecisionQuery") == 0)
			result = new TElSAMLAuthzDecisionQueryElement();
		else if (system.fpc_unicodestr_compare_equal(Elem.getLocalName(), "AuthnRequest") == 0)
			result = new TElSAMLAuthnRequestElement();
		else if (system.fpc_unicodestr_compare_equal(Elem.getLocalName(), "ManageNameIDRequest") == 0)
			result = new TElSAMLManageNameIDRequestElement();
		else if (system.fpc_unicodestr_compare_equal(Elem.getLocalName(), "LogoutRequest") == 0)
			result = new TElSAMLLogoutRequestElement();
		else if (system.fpc_unicodestr_compare_equal(Elem.getLocalName(), "NameIDMappingRequest") == 0)
			result = new TElSAMLNameIDMappingRequestElement();
		else if (system.fpc_unicodestr_compare_equal(Elem.getLocalName(), "ArtifactResolve") == 0)
			result = new TElSAMLArtifactResolveElement();

		return result;
	}

	@Override public void clear() {
		cleanup();
		super.clear();
	}

	@Override public void loadFromXML(TElXMLDOMElement Element) {

		TElXMLDOMElement Elem = null;

		if (Element == null) throw new EElSAMLError(725003, "No XML element available.");

		// Only the local name is compared here, not the namespace.
		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), FElementName) != 0) {
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		// Clearing first frees the children of any earlier load. A later failure leaves the object
		// cleared or partly filled.
		clear();
		FXMLElement = Element;

		/* vtdValue: array of AnsiChar */
		TElXMLDOMNode Attr = Element.getAttributes().getNamedItem("ID");
		// ID, Version and IssueInstant are required; a missing one throws after the earlier fields
		// have already been set.
		if (Attr == null)
			throw new EElSAMLError("Missing required attribute");
		FID = ((TElXMLDOMAttr)(Attr)).getValue();

		/* vtdValue: array of AnsiChar */
		Attr = Element.getAttributes().getNamedItem("Version");
		if (Attr == null)
			throw new EElSAMLError("Missing required attribute");
		FVersion = ((TElXMLDOMAttr)(Attr)).getValue();

		/* vtdValue: DateTime */
		Attr = Element.getAttributes().getNamedItem("IssueInstant");
		if (Attr == null)
			throw new EElSAMLError("Missing required attribute");
		FIssueInstant = SBXMLUtils.xmlStringToDateTime( ((TElXMLDOMAttr)(Attr)).getValue() );

		/* vtdValue: array of AnsiChar */
		Attr = Element.getAttributes().getNamedItem("Destination");
		// When Destination or Consent is absent, the value left by cleanup stays, and saveToXML
		// omits an empty one.
		if (Attr != null)
			FDestination = ((TElXMLDOMAttr)(Attr)).getValue();

		/* vtdValue: array of AnsiChar */
		Attr = Element.getAttributes().getNamedItem("Consent");
		if (Attr != null)
			FConsent = ((TElXMLDOMAttr)(Attr)).getValue();

		/* vtdXMLObject: TElSAMLIssuerElement */
		TElXMLDOMElement elem =
			SBXMLSAMLCore.findChildElement(Element,
			"Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");

		// The Issuer child is matched by local name within the SAML assertion namespace.
		if (elem != null) {
			FIssuer = new TElSAMLIssuerElement();
			FIssuer.loadFromXML(elem);
		}

		/* vtdXMLObject: TElXMLSignature */
		elem =
			SBXMLSAMLCore.findChildElement(Element,
			"Signature", "http://www.w3.org/2000/09/xmldsig#");

		// Finding a signature sets FSigned, so saving the object again through doAfterSave
		// protects it again when a handler is present.
		if (elem != null) {
			FSigned = true;

			FSignature = new TElXMLSignature();
			FSignature.loadFromXML(elem);

			// Verification runs only with a signature handler attached; without one the signature
			// is loaded but not checked. A failed check throws.
			if (super.FHandler != null
				&& super.FHandler instanceof TElSAMLSignatureHandler) {
				// The one-slot array serves as an output parameter through which unprotect returns
				// the signature element.
				TElXMLDOMElement[] sigElemHolder = new TElXMLDOMElement[1];
				boolean valid = super.FHandler.unprotect(
					Element.getOwnerDocument(), Element, sigElemHolder);
				TElXMLDOMElement sigElem = sigElemHolder[0];
				if (!valid)
					throw new EElSAMLError("Element signature is invalid");
			}
		}

		/* vtElement: TElSAMLExtensionsElement */
		Elem = SBXMLSAMLCore.findChildElement(Element,
			"Extensions", "urn:oasis:names:tc:SAML:2.0:protocol");

		if (Elem != null) {
			FExtensions = new TElSAMLExtensionsElement();
			FExtensions.loadFromXML(Elem);
		}

	}

	@Override public TElXMLDOMElement
		saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {

		TElXMLDOMElement Elem = null;

		TElXMLDOMElement result = SBXMLSAMLCore.createElementNS(Document,
			"urn:oasis:names:tc:SAML:2.0:protocol", FElementName);

		String prefix = "";
		// Declares the prefix mapped to the assertion namespace on the request element, so the
		// Issuer child written below can use it.
		prefix = prefix + "xmlns:" + SBXMLSAMLCore.NSMap.findPrefix("urn:oasis:names:tc:SAML:2.0:assertion");
		result.setAttributeNS("", prefix, "urn:oasis:names:tc:SAML:2.0:assertion");

		/* vtdValue: array of AnsiChar */
		result.setAttribute("ID", FID);

		/* vtdValue: array of AnsiChar */
		result.setAttribute("Version", FVersion);

		/* vtdValue: DateTime */
		result.setAttribute("IssueInstant",
			SBXMLSAMLCore.dateTimeToString(FIssueInstant));

		/* vtdValue: array of AnsiChar */
		if (system.fpc_unicodestr_compare_equal(FDestination, SBStrUtils.EmptyString) != 0)
			result.setAttribute("Destination", FDestination);

		/* vtdValue: array of AnsiChar */
		if (system.fpc_unicodestr_compare_equal(FConsent, SBStrUtils.EmptyString) != 0)
			result.setAttribute("Consent", FConsent);

		/* vtField: class TElSAMLIssuerElement */
		if (FIssuer != null) {
			// The Issuer is saved through its TElSAMLNameIDElement form. Children are appended
			// with the Issuer first, then Extensions.
			Elem = ((TElSAMLNameIDElement)FIssuer).saveToXML(Document,
				Formatter);

			result.appendChild(Elem);
		}

		/* vtField: TElSAMLExtensionsElement */
		if (FExtensions != null) {
			Elem = ((TElSAMLElement)FExtensions).saveToXML(Document, Formatter);
			result.appendChild(Elem);
		}

		return result;
	}

	public String getElementName() {
		return FElementName;
	}
	
	public void setElementName(String Value) {
		FElementName = Value;
	}

	public boolean getSigned() {
		return FSigned;
	}
	
	/**
	 * Only sets the flag; the actual protection happens in doAfterSave.
	 */
	public void setSigned(boolean Value) {
		FSigned = Value;
	}

	public String getID() {
		return FID;
	}
	
	public void setID(String Value) {
		FID = Value;
	}

	public String getVersion() {
		return FVersion;
	}
	
	public void setVersion(String Value) {
		FVersion = Value;
	}

	public java.util.Date getIssueInstant() {
		java.util.Date result;
		result = FIssueInstant;
		return result;
	}
	
	public void setIssueInstant(java.util.Date Value) {
		FIssueInstant = Value;
	}

	public String getDestination() {
		return FDestination;
	}
	
	public void setDestination(String Value) {
		FDestination = Value;
	}

	public String getConsent() {
		return FConsent;
	}
	
	public void setConsent(String Value) {
		FConsent = Value;
	}

	public TElSAMLIssuerElement getIssuer() {
		return FIssuer;
	}
	
	/**
	 * The assigned issuer is freed later by cleanup on clear or Destroy.
	 */
	public void setIssuer(TElSAMLIssuerElement Value) {
		FIssuer = Value;
	}

	/**
	 * Set only by loadFromXML; there is no setter.
	 */
	public TElXMLSignature getSignature() {
		return FSignature;
	}
	
	public TElSAMLExtensionsElement getExtensions() {
		return FExtensions;
	}
	
	public void setExtensions(TElSAMLExtensionsElement Value) {
		FExtensions = Value;
	}
}
