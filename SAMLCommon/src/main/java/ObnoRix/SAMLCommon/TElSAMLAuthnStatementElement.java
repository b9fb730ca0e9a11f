/*
 * Reads and writes a SAML 2.0 AuthnStatement element. loadFromXML checks the element name, resets
 * the object through clear, then fills in the authentication instant, the optional session index
 * and session end time, an optional SubjectLocality child and a required AuthnContext child.
 * saveToXML writes these back in the same order under the SAML assertion namespace. The two child
 * element objects are created by loadFromXML and released by cleanup, which Destroy and clear
 * share, while the setters store values and references as given.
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

import java.util.Date;

import org.freepascal.rtl.system;

/*
*                   SAMLAuthnStatementElement 
*/
public class TElSAMLAuthnStatementElement extends TElSAMLStatementAbstractType {
	/**
	 * Required when loading, since a missing AuthnInstant attribute raises an error, and saveToXML
	 * writes it unconditionally.
	 */
	protected Date FAuthnInstant;

	/**
	 * Written out only when it differs from the empty string; when the attribute is absent on load
	 * it keeps whatever cleanup left in it.
	 */
	protected String FSessionIndex;

	protected Date FSessionNotOnOrAfter;

	protected TElSAMLSubjectLocalityElement FSubjectLocality;

	protected TElSAMLAuthnContextElement FAuthnContext;

	/**
	 * Releases both child objects and the session index and nulls the session end time;
	 * FAuthnInstant is not touched here and is overwritten by the next load.
	 */
	private final void cleanup() {
		// the library helpers take a one-element array so they can reset the reference
		Object[] os = new Object[] { FSubjectLocality };
		SBUtils.freeAndNil(os);
		FSubjectLocality = (TElSAMLSubjectLocalityElement) os[0];
		os = new Object[] { FAuthnContext };
		SBUtils.freeAndNil(os);
		FAuthnContext = (TElSAMLAuthnContextElement) os[0];
		String[] ss = new String[] { FSessionIndex };
		SBUtils.releaseString(ss);
		FSessionIndex = ss[0];
		FSessionNotOnOrAfter = null;
	}

	public void Destroy() {
		cleanup();
		super.Destroy();
	}

	public void clear() {
		cleanup();
		super.clear();
	}

	public void loadFromXML(TElXMLDOMElement Element) {
		TElXMLDOMElement Elem = null;
		TElXMLDOMAttr Attr = null;
		TElXMLDOMNode Node = null;

		if (Element == null)
			throw new EElSAMLError(725003, "No XML element available.");

		if (0 != system.fpc_unicodestr_compare_equal(
				Element.getLocalName(), "AuthnStatement"))
			throw new EElSAMLError(725009, "Invalid XML element.");

		// Runs only after the null and name checks pass, so a rejected element leaves earlier
		// values in place; once it runs, values from an earlier load are discarded before the new
		// attributes are read.
		clear();
		FXMLElement = Element;
		Attr = (TElXMLDOMAttr) Element.getAttributes().getNamedItem(
				"AuthnInstant");
		if (Attr == null)
			throw new EElSAMLError("Missing required attribute");
		FAuthnInstant = SBXMLUtils
				.xmlStringToDateTime(Attr.getValue());
		Attr = (TElXMLDOMAttr) Element.getAttributes().getNamedItem(
				"SessionIndex");
		if (Attr != null)
			FSessionIndex = Attr.getValue();
		// Looked up as a plain node and cast only when present, so an absent attribute leaves the
		// session end time null from cleanup.
		Node = Element.getAttributes().getNamedItem("SessionNotOnOrAfter");
		if (Node != null)
			FSessionNotOnOrAfter = SBXMLUtils
					.xmlStringToDateTime(((TElXMLDOMAttr) Node).getValue());
		Elem = SBXMLSAMLCore.findChildElement(Element,
				"SubjectLocality", "urn:oasis:names:tc:SAML:2.0:assertion");
		if (Elem != null) {
			FSubjectLocality = new TElSAMLSubjectLocalityElement();
			FSubjectLocality.loadFromXML(Elem);
		}
		Elem = SBXMLSAMLCore.findChildElement(Element,
				"AuthnContext", "urn:oasis:names:tc:SAML:2.0:assertion");
		// AuthnContext is required, so a statement without it fails with 725009 even though
		// SubjectLocality may already have been loaded into the object.
		if (Elem == null)
			throw new EElSAMLError(725009, "Invalid XML element.");
		FAuthnContext = new TElSAMLAuthnContextElement();
		FAuthnContext.loadFromXML(Elem);
	}

	public TElXMLDOMElement saveToXML(
			TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement Elem = null;

		TElXMLDOMElement Result;
		Result = SBXMLSAMLCore.createElementNS(Document,
				"urn:oasis:names:tc:SAML:2.0:assertion", "AuthnStatement");
		Result.setAttribute("AuthnInstant", SBXMLSAMLCore
				.dateTimeToString(FAuthnInstant));
		if (0 != system.fpc_unicodestr_compare_equal(
				FSessionIndex, SBStrUtils.EmptyString))
			Result.setAttribute("SessionIndex", FSessionIndex);
		// The session end time is written only when isEmptyDateTime reports that the date is set.
		if (!SBUtils.isEmptyDateTime(FSessionNotOnOrAfter))
			Result.setAttribute("SessionNotOnOrAfter",
					SBXMLSAMLCore
							.dateTimeToString(FSessionNotOnOrAfter));
		if (FSubjectLocality != null) {
			Elem = FSubjectLocality.saveToXML(Document, Formatter);
			Result.appendChild(Elem);
		}
		// FAuthnContext is used without a null check, so it must have been set by loadFromXML or
		// setAuthnContext before saving, unlike the optional SubjectLocality above.
		Elem = FAuthnContext.saveToXML(Document, Formatter);
		Result.appendChild(Elem);

		return Result;
	}

	public Date getAuthnInstant() {
		Date result = null;
		result = FAuthnInstant;
		return result;
	}

	public void setAuthnInstant(Date newValue) {
		FAuthnInstant = newValue;
	}

	public String getSessionIndex() {
		String result = "";
		result = FSessionIndex;
		return result;
	}

	public void setSessionIndex(String newValue) {
		FSessionIndex = newValue;
	}

	public Date getSessionNotOnOrAfter() {
		Date result = null;
		result = FSessionNotOnOrAfter;
		return result;
	}

	public void setSessionNotOnOrAfter(Date newValue) {
		FSessionNotOnOrAfter = newValue;
	}

	public TElSAMLSubjectLocalityElement getSubjectLocality() {
		TElSAMLSubjectLocalityElement result = null;
		result = FSubjectLocality;
		return result;
	}

	public void setSubjectLocality(TElSAMLSubjectLocalityElement newValue) {
		FSubjectLocality = newValue;
	}

	public TElSAMLAuthnContextElement getAuthnContext() {
		TElSAMLAuthnContextElement result = null;
		result = FAuthnContext;
		return result;
	}

	public void setAuthnContext(TElSAMLAuthnContextElement newValue) {
		FAuthnContext = newValue;
	}
}
