/*
 * Maps a SAML 2.0 protocol RequestedAuthnContext element to and from an in-memory model made of
 * three parts: a comparison mode, a list of reference strings, and a reference type that says
 * whether those strings are class or declaration references. loadFromXML resets the state and
 * reads the optional Comparison attribute. It then collects AuthnContextClassRef text and looks
 * for AuthnContextDeclRef children only when no class reference was found. saveToXML writes one
 * child per list entry, named after the reference type. Both directions throw when the reference
 * type is still unknown.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public class TElSAMLRequestedAuthnContextElement extends TElSAMLElement {
	/**
	 * Text content of each reference child, in document order; whether the entries are class or
	 * declaration references is recorded separately in FRefType.
	 */
	protected TElStringList FList = new TElStringList();
	/**
	 * acctNone means the Comparison attribute was absent on load and is omitted on save.
	 */
	protected short FComparison = SBXMLSAMLProtocol.acctNone;
	// 1 = AuthnContextClassRef entries, 2 = AuthnContextDeclRef entries
	protected short FRefType = SBXMLSAMLProtocol.acrtUnknown;

	/**
	 * Shared by clear and Destroy; loadFromXML reaches it through clear, so every parse starts
	 * from an empty list and unset enums.
	 */
	private final void cleanup() {
		FList.clear();
		FComparison = SBXMLSAMLProtocol.acctNone;
		FRefType = SBXMLSAMLProtocol.acrtUnknown;
	}

	/**
	 * Values outside the four known modes, acctNone included, give an empty string; saveToXML
	 * calls this only when FComparison is not acctNone.
	 */
	protected final String comparisonToStr(short comparison) {
		String result = "";
		switch (comparison) {
			case SBXMLSAMLProtocol.acctExact:
			result = "exact";
			break;
			case SBXMLSAMLProtocol.acctMinimum:
			result = "minimum";
			break;
			case SBXMLSAMLProtocol.acctMaximum:
			result = "maximum";
			break;
			case SBXMLSAMLProtocol.acctBetter:
			result = "better";
			break;
		}
		return result;
	}

	/**
	 * Any text other than the four keywords throws EElSAMLError, so an unrecognized Comparison
	 * attribute aborts loadFromXML before any references are read.
	 */
	protected final short strToComparison(String value) {
		short result = 0;
		if (SBStrUtils.stringEquals(value, "exact")) {
			result = SBXMLSAMLProtocol.acctExact;
		}
		else {
			if (SBStrUtils.stringEquals(value, "minimum")) {
				result = SBXMLSAMLProtocol.acctMinimum;
			}
			else {
				if (SBStrUtils.stringEquals(value, "maximum")) {
					result = SBXMLSAMLProtocol.acctMaximum;
				}
				else
				if (SBStrUtils.stringEquals(value, "better")) {
					result = SBXMLSAMLProtocol.acctBetter;
				}
				else {
					throw new EElSAMLError("Invalid attribute value");
				}
			}
		}
		return result;
	}
	@Override
	public void Destroy() {
		cleanup();
		Object [] TempObjectArray = new Object[1];
		TempObjectArray[0] = FList;
		// freeAndNil works on the array slot, and whatever it leaves there is copied back into
		// FList.
		SBUtils.freeAndNil(TempObjectArray);
		FList = (TElStringList) TempObjectArray[0];
		TempObjectArray[0] = null;
		super.Destroy();
	}
	@Override
	public void clear() {
		cleanup();
		super.clear();
	}
	@Override
	public void loadFromXML(TElXMLDOMElement Element) {
		TElXMLDOMAttr Attr = null;
		TElXMLNodeSet Nodes = null;
		TElXMLNamespaceMap NSMap = null;
		int i = 0;
		if (Element == null) {
			throw new EElSAMLError(725003, "No XML element available.");
		}
		// Only the local name is compared here, not the namespace.
		if (system.fpc_unicodestr_compare_equal((Element).getLocalName(), "RequestedAuthnContext") != 0) {
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		// Resetting first stops a second load from appending to references kept from an earlier
		// one.
		clear();
		super.FXMLElement = Element;
		// The attribute is looked up in the protocol namespace, not as an unqualified name.
		Attr = ((TElXMLDOMAttr) ((TElXMLDOMElement) Element).getAttributes().getNamedItemNS("urn:oasis:names:tc:SAML:2.0:protocol", "Comparison"));
		if (Attr != null) {
			FComparison = strToComparison(Attr.getValue());
		}
		NSMap = new TElXMLNamespaceMap();
		try {
			NSMap.addNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
			Nodes = Element.selectNodes("saml:AuthnContextClassRef", NSMap);
			if (Nodes != null) {
				for (i = 0; i <= Nodes.getCount() - 1; i++) {
					FList.add(((TElXMLDOMElement) Nodes.getNode(i)).getTextContent());
				}
			}
			// The type is set only when at least one class reference was added; otherwise it stays
			// acrtUnknown, which triggers the declaration pass below.
			if (FList.getCount() > 0) {
				FRefType = SBXMLSAMLProtocol.acrtClass;
			}
		}
		finally {
			// Runs even when selectNodes or a cast throws, so the node set and namespace map are
			// released on every path.
			Object [] TempObjectArray = new Object[1];
			TempObjectArray[0] = Nodes;
			SBUtils.freeAndNil(TempObjectArray);
			Nodes = (TElXMLNodeSet) TempObjectArray[0];
			TempObjectArray[0] = null;
			TempObjectArray[0] = NSMap;
			SBUtils.freeAndNil(TempObjectArray);
			NSMap = (TElXMLNamespaceMap) TempObjectArray[0];
			TempObjectArray[0] = null;
		}
		// Fall back to declaration references when no class references were found
		if (FRefType == SBXMLSAMLProtocol.acrtUnknown) {
			// This point is reached only with FList still empty, so after this pass the list holds
			// declaration references alone.
			NSMap = new TElXMLNamespaceMap();
			try {
				NSMap.addNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
				Nodes = Element.selectNodes("saml:AuthnContextDeclRef", NSMap);
				if (Nodes != null) {
					for (i = 0; i <= Nodes.getCount() - 1; i++) {
						FList.add(((TElXMLDOMElement) Nodes.getNode(i)).getTextContent());
					}
				}
				if (FList.getCount() > 0) {
					FRefType = SBXMLSAMLProtocol.acrtDecl;
				}
			}
			finally {
				Object [] TempObjectArray = new Object[1];
				TempObjectArray[0] = Nodes;
				SBUtils.freeAndNil(TempObjectArray);
				Nodes = (TElXMLNodeSet) TempObjectArray[0];
				TempObjectArray[0] = null;
				TempObjectArray[0] = NSMap;
				SBUtils.freeAndNil(TempObjectArray);
				NSMap = (TElXMLNamespaceMap) TempObjectArray[0];
				TempObjectArray[0] = null;
			}
		}
		// An element with neither kind of reference is rejected, but FXMLElement and FComparison
		// have already been assigned by then.
		if (FRefType != SBXMLSAMLProtocol.acrtUnknown) {
		}
		else {
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
	}
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		String Name = "";
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		int i = 0;
		result = null;
		try {
			result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "RequestedAuthnContext");
			if (FComparison != SBXMLSAMLProtocol.acctNone) {
				result.setAttribute("Comparison", comparisonToStr(FComparison));
			}
			// The reference type picks the child element name; acrtUnknown, as on an object that
			// was never loaded or given a type, throws, and the catch below frees the partly built
			// root.
			switch (FRefType) {
				case SBXMLSAMLProtocol.acrtClass:
				Name = "AuthnContextClassRef";
				break;
				case SBXMLSAMLProtocol.acrtDecl:
				Name = "AuthnContextDeclRef";
				break;
				default:
				throw new EElSAMLError(725009, "Invalid XML element.");
			}
			// Each list entry becomes one assertion-namespace child, in list order; an empty list
			// with a valid type yields a root with no children.
			for (i = 0; i <= FList.getCount() - 1; i++) {
				Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", Name);
				Elem.setTextContent(FList.getString(i));
				result.appendChild(Elem);
			}
			return result;
		}
		catch (Throwable e) {
			// Release the partially built element before rethrowing
			Object [] TempObjectArray = new Object[1];
			TempObjectArray[0] = result;
			SBUtils.freeAndNil(TempObjectArray);
			result = (TElXMLDOMElement) TempObjectArray[0];
			TempObjectArray[0] = null;
			throw e;
		}
	}

	public short getRefType() {
		short result = 0;
		result = FRefType;
		return result;
	}

	public void setRefType(short value) {
		FRefType = value;
	}

	/**
	 * Returns the held list itself, so callers edit the references in place and must keep
	 * setRefType consistent with them.
	 */
	public TElStringList getList() {
		TElStringList result = null;
		result = FList;
		return result;
	}

	public short getComparison() {
		short result = 0;
		result = FComparison;
		return result;
	}

	public void setComparison(short value) {
		FComparison = value;
	}

}
