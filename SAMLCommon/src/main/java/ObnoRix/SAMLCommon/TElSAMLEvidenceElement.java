/*
 * Reads and writes a SAML Evidence element. loadFromXML checks the element, clears old state, then
 * walks the children and turns each assertion-namespace child into one of four
 * TElSAMLAssertionType kinds by local name, loading it and appending it to FAssertions. saveToXML
 * builds a new Evidence element from that list in list order. clear and Destroy both free the list
 * items; Destroy also frees the list.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * The Evidence of an authorization decision (SAML 2.0 core, section 2.7.4.3): assertion
 * references, assertions and encrypted assertions, kept in document order. The object owns the
 * items and frees them in clear and Destroy.
 */
public class TElSAMLEvidenceElement extends TElSAMLElement
{
	protected ArrayList /* of TElSAMLAssertionType */ FAssertions = new ArrayList();

	public void Destroy()
	{
		// The items are freed first, while the list still exists; the list itself is freed
		// afterwards.
		SBXMLSAMLCore.freeList(FAssertions);
		Object[] os = new Object[] { FAssertions };
		SBUtils.freeAndNil(os);
		FAssertions = (ArrayList) os[0];
		super.Destroy();
	}

	public void clear()
	{
		// Only the items are freed here; the list object is kept for the next load.
		SBXMLSAMLCore.freeList(FAssertions);
		super.clear();
	}

	/**
	 * Children outside the assertion namespace are skipped; an unknown name inside it fails with
	 * 725009, as does an Evidence without any assertion.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node = null;
		TElSAMLAssertionType Assertion = null;
		if (Element == null)
			throw new EElSAMLError(725003, "No XML element available.");
		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Evidence") != 0)
			throw new EElSAMLError(725009, "Invalid XML element.");
		// clear runs only after both checks pass, so a rejected element leaves the earlier
		// assertions in place.
		clear();
		FXMLElement = Element;
		Node = Element.getFirstChild();
		while (Node != null)
		{
			// Text nodes and elements of other namespaces, such as an xmldsig Signature, are
			// passed over without error.
			if ((Node instanceof TElXMLDOMElement) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), SBXMLSAMLCore.xmlSAMLAssertionNamespace) == 0))
			{
				if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "AssertionIDRef") == 0)
					Assertion = new TElSAMLAssertionIDRefElement();
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "AssertionURIRef") == 0)
					Assertion = new TElSAMLAssertionURIRefElement();
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Assertion") == 0)
					Assertion = new TElSAMLAssertionElement();
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "EncryptedAssertion") == 0)
					Assertion = new TElSAMLEncryptedAssertionElement();
				else
					throw new EElSAMLError(725009, "Invalid XML element.");
				Assertion.loadFromXML((TElXMLDOMElement) Node);
				FAssertions.add(Assertion);
			}
			Node = Node.getNextSibling();
		}
		if (FAssertions.getCount() < 1)
			throw new EElSAMLError(725009, "Invalid XML element.");
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		int I = 0;
		result = SBXMLSAMLCore.createElementNS(Document, SBXMLSAMLCore.xmlSAMLAssertionNamespace, "Evidence");
		// No count check here, unlike loadFromXML: an empty list gives an Evidence element with no
		// children. A load followed by a save keeps the source order.
		for (I = 0; I <= FAssertions.getCount() - 1; I++)
			result.appendChild(((TElSAMLAssertionType) FAssertions.getItem(I)).saveToXML(Document, Formatter));
		return result;
	}

}
