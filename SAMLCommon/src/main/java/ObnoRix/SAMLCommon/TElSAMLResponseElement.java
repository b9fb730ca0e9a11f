/*
 * Models a SAML 2.0 Response: the status-response fields handled by the base class plus an ordered
 * list of assertions, each plain or encrypted. loadFromXML lets the base class read the shared
 * parts first, then walks the element's direct children and turns each Assertion or
 * EncryptedAssertion in the assertion namespace into the matching object. saveToXML has the base
 * build the root, appends every assertion in list order and then calls doAfterSave. A static
 * factory picks the response class from a document's root local name.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElSAMLResponseElement extends TElSAMLStatusResponseType {
	/**
	 * Holds TElSAMLAssertionType objects; cleanup passes the list to freeList on both clear and
	 * Destroy.
	 */
	protected ArrayList FAssertions = new ArrayList();

	private final void cleanup() {
		SBXMLSAMLCore.freeList(FAssertions);
	}

	protected final TElSAMLAssertionType getAssertion(int Index) {
		TElSAMLAssertionType result = null;
		// An out-of-range index returns null instead of throwing; with two assertions, indexes 0
		// and 1 return items while -1 and 2 return null.
		if ((Index < 0) || (FAssertions.getCount() <= Index)) {
			result = null;
		}
		else {
			result = (TElSAMLAssertionType) (FAssertions.getItem(Index));
		}
		return result;
	}

	public final int getAssertionCount() {
		int i = 0;
		int result = FAssertions.getCount();
		return result;
	}
	public TElSAMLResponseElement() {
		// The base class uses this name for the root element it handles.
		super.FElementName = "Response";
	}
	@Override
	public void Destroy() {
		cleanup();
		Object [] TempObjectArray = new Object[1];
		TempObjectArray[0] = FAssertions;
		SBUtils.freeAndNil(TempObjectArray);
		FAssertions = (ArrayList) TempObjectArray[0];
		TempObjectArray[0] = null;
		super.Destroy();
	}

	// Creates an empty response object matching the document's root element, or null if unknown
	public static TElSAMLStatusResponseType getInstance(TElXMLDOMDocument Doc) {
		TElSAMLStatusResponseType result = null;
		TElXMLDOMElement Elem = null;
		// Doc must have a document element, since its local name is read without a null check;
		// only the local name decides the class, not the namespace.
		Elem = Doc.getDocumentElement();
		if (system.fpc_unicodestr_compare_equal((Elem).getLocalName(), "Response") == 0) {
			result = new TElSAMLResponseElement();
		}
		else
		if (system.fpc_unicodestr_compare_equal((Elem).getLocalName(), "LogoutResponse") == 0) {
			result = new TElSAMLLogoutResponseElement();
		}
		else
		if (system.fpc_unicodestr_compare_equal((Elem).getLocalName(), "ArtifactResponse") == 0) {
			result = new TElSAMLArtifactResponseElement();
		}
		else
		if (system.fpc_unicodestr_compare_equal((Elem).getLocalName(), "NameIDMappingResponse") == 0) {
			result = new TElSAMLNameIDMappingResponseElement();
		}
		else {
			result = null;
		}
		return result;
	}
	@Override
	public void clear() {
		cleanup();
		super.clear();
	}
	@Override
	public void loadFromXML(TElXMLDOMElement Element) {
		TElXMLDOMNode Node = null;
		TElSAMLAssertionType Assertion = null;
		// The base class reads the status fields first; only the immediate children are scanned
		// for assertions afterwards, without descending further.
		super.loadFromXML(Element);
		Node = (Element).getFirstChild();
		while (Node != null) {
			if (Node instanceof TElXMLDOMElement) {
				// Non-element nodes and elements in other namespaces are skipped, and other local
				// names in the assertion namespace leave Assertion null, so they are ignored too.
				if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Node).getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") == 0) {
					if (system.fpc_unicodestr_compare_equal((Node).getLocalName(), "Assertion") == 0) {
						Assertion = new TElSAMLAssertionElement();
					}
					else
					if (system.fpc_unicodestr_compare_equal((Node).getLocalName(), "EncryptedAssertion") == 0) {
						Assertion = new TElSAMLEncryptedAssertionElement();
					}
					else {
						Assertion = null;
					}
					if (Assertion != null) {
						((TElSAMLElement) Assertion).loadFromXML(((TElXMLDOMElement) Node));
						// The assertion is added only after its own load returns, so one that
						// throws is never stored, and its exception ends the whole load.
						FAssertions.add(Assertion);
					}
				}
			}
			Node = Node.getNextSibling();
		}
	}
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		int i = 0;
		// The base builds the root and status content; assertions follow it, and doAfterSave
		// receives the finished element.
		result = super.saveToXML(Document, Formatter);
		for (i = 0; i <= FAssertions.getCount() - 1; i++) {
			Elem = ((TElSAMLAssertionType) (FAssertions.getItem(i))).saveToXML(Document, Formatter);
			result.appendChild(Elem);
		}
		((TElSAMLStatusResponseType) this).doAfterSave(Document, result);
		return result;
	}

	public final int addAssertion(TElSAMLAssertionType Assertion) {
		int i = 0;
		int result = FAssertions.add(Assertion);
		return result;
	}

	public final void removeAssertion(int Index) {
		// Indexes outside 0 to count-1 are silently ignored.
		if ((Index >= 0) && (FAssertions.getCount() > Index)) {
			FAssertions.removeAt(Index);
		}
	}

	public final TElSAMLAssertionType getAssertions(int Index) {
		TElSAMLAssertionType result = null;
		// Delegates to getAssertion, so out-of-range indexes likewise return null.
		result = getAssertion(Index);
		return result;
	}

}
