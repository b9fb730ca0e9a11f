/*
 * Holds the assertions of a SAML 2.0 Advice element and converts between them and XML. loadFromXML
 * clears earlier content, turns each child element in the SAML assertion namespace into one of
 * four assertion objects and appends it to FAssertions. saveToXML writes that list back, in the
 * same order, under a new Advice element. The lists own their items: cleanup, shared by clear and
 * Destroy, frees every assertion and every object in FOthers before emptying both lists. No method
 * of this class adds to FOthers; it is reached only through getOthers.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSAMLAdviceElement extends TElSAMLElement {

	/**
	 * Assertions in document order; this object owns them, and cleanup frees them.
	 */
	protected ArrayList FAssertions = new ArrayList();
	/**
	 * Objects placed here are freed by cleanup as well.
	 */
	protected ArrayList FOthers = new ArrayList();

	private final void cleanup() {
		TElSAMLAssertionType Elem = null;
		TObject Obj = null;
		int I = 0;
		int stop = FAssertions.getCount()-1;
		if (stop >= I) {
			I--;
			do {
				I++;
				Elem = (TElSAMLAssertionType) FAssertions.getItem(I);
				Object[] os = new Object[] { Elem };
				SBUtils.freeAndNil(os);
				Elem = (TElSAMLAssertionType) os[0];
			} while (!(I == stop));
		}
		stop = FOthers.getCount()-1;
		I = 0;
		if (stop >= I) {
			I--;
			do {
				I++;
				Obj = (TObject) FOthers.getItem(I);
				Object[] os = new Object[] { Obj };
				SBUtils.freeAndNil(os);
				Obj = (TObject) os[0];
			} while (!(I == stop));
		}
		((java.util.ArrayList)FAssertions).clear();
		((java.util.ArrayList)FOthers).clear();
	}

	protected final TElSAMLAssertionType getAssertion(int Index) {
		TElSAMLAssertionType result = null;
		// A negative index, or one at or past the count, gives null instead of raising.
		if (Index < 0 || FAssertions.getCount() <= Index) {
			result = null;
		}
		else {
			result = (TElSAMLAssertionType) FAssertions.getItem(Index);
		}
		return result;
	}

	public final int getAssertionCount() {
		int result = 0;
		result = FAssertions.getCount();
		return result;
	}

	/**
	 * cleanup must run first because it walks both lists to free their items; only after that are
	 * the lists themselves freed.
	 */
	public void Destroy() {
		cleanup();
		Object[] os = new Object[] { FAssertions };
		SBUtils.freeAndNil(os);
		FAssertions = (ArrayList) os[0];
		Object[] os1 = new Object[] { FOthers };
		SBUtils.freeAndNil(os1);
		FOthers = (ArrayList) os1[0];
		super.Destroy();
	}

	public void clear() {
		cleanup();
		super.clear();
	}

	public void loadFromXML(TElXMLDOMElement Element) {
		TElXMLDOMNode Node = null;
		TElSAMLAssertionType Assertion = null;
		if (Element == null) {
			throw new EElSAMLError(725003, "No XML element available.");
		}
		// Only the local name is checked here, not the namespace.
		if (!(system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Advice") == 0)) {
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		clear();
		FXMLElement = Element;
		Node = Element.getFirstChild();
		while (Node != null) {
			// Text, comments and elements from other namespaces are skipped; an unknown element
			// name inside the assertion namespace aborts the whole load.
			if (Node instanceof TElXMLDOMElement && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") == 0)) {
				if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "AssertionIDRef") == 0) {
					Assertion = new TElSAMLAssertionIDRefElement();
				}
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "AssertionURIRef") == 0) {
					Assertion = new TElSAMLAssertionURIRefElement();
				}
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Assertion") == 0) {
					Assertion = new TElSAMLAssertionElement();
				}
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "EncryptedAssertion") == 0) {
					Assertion = new TElSAMLEncryptedAssertionElement();
				}
				else {
					throw new EElSAMLError(725009, "Invalid XML element.");
				}
				Assertion.loadFromXML((TElXMLDOMElement) Node);
				FAssertions.add(Assertion);
			}
			Node = Node.getNextSibling();
		}
	}

	/**
	 * Only FAssertions is written; FOthers adds nothing to the output.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		int I = 0;
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "Advice");
		int stop = FAssertions.getCount()-1;
		if (stop >= I) {
			I--;
			do {
				I++;
				Elem = ((TElSAMLAssertionType) FAssertions.getItem(I)).saveToXML(Document, Formatter);
				result.appendChild(Elem);
			} while (!(I == stop));
		}
		return result;
	}

	/**
	 * Returns the index the list reports for the new item; the list then owns the assertion, so
	 * cleanup will free it.
	 */
	public final int addAssertion(TElSAMLAssertionType Assertion) {
		int result = 0;
		result = FAssertions.add(Assertion);
		return result;
	}

	/**
	 * An index outside the list is ignored.
	 */
	public final void removeAssertion(int Index) {
		if (Index >= 0 && FAssertions.getCount() > Index) {
			FAssertions.removeAt(Index);
		}
	}

	public ArrayList getOthers() {
		ArrayList result = null;
		result = FOthers;
		return result;
	}

	public final TElSAMLAssertionType getAssertions(int Index) {
		TElSAMLAssertionType result = null;
		result = getAssertion(Index);
		return result;
	}

}
