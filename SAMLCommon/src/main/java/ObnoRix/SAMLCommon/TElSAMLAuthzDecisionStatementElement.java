/*
 * Reads and writes a SAML 2.0 AuthzDecisionStatement made of required Resource and Decision
 * attributes, any number of Action children and an optional Evidence child. loadFromXML checks the
 * element, resets the object through clear, turns the Decision text into an enum with
 * strToDecision and builds one action object per Action child. saveToXML rebuilds the element and
 * turns the enum back into text with decisionToStr. cleanup, shared by clear and Destroy, frees
 * the actions and Evidence and empties the list, while the list object itself lives from the
 * constructor until Destroy.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

/*
*                   SAMLAuthzDecisionStatementElement 
*/
public class TElSAMLAuthzDecisionStatementElement extends TElSAMLStatementAbstractType {
	protected String FResource;

	protected TSBSAMLDecision FDecision;

	protected ArrayList FActions;

	protected TElSAMLEvidenceElement FEvidence;

	/**
	 * Frees each action and then empties the list. Nulling the local Elem does not change the list
	 * entry, so FActions.clear is what keeps released objects out of the list.
	 */
	private final void cleanup() {
		TElSAMLActionElement Elem = null;
		int i = 0;
		for (i = 0; i <= FActions.getCount() - 1; i++) {
			Elem = (TElSAMLActionElement) FActions.getItem(i);
			// the library helpers take a one-element array so they can reset the reference
			Object[] os = new Object[] { Elem };
			SBUtils.freeAndNil(os);
			Elem = (TElSAMLActionElement) os[0];
		}
		FActions.clear();
		Object[] os = new Object[] { FEvidence };
		SBUtils.freeAndNil(os);
		FEvidence = (TElSAMLEvidenceElement) os[0];
		String[] ss = new String[] { FResource };
		SBUtils.releaseString(ss);
		FResource = ss[0];
	}

	/**
	 * Maps the three exact decision texts to the enum, and any other text, the empty string
	 * included, raises 725009. The initial value is replaced on every path that returns normally.
	 */
	protected final TSBSAMLDecision strToDecision(String S) {
		TSBSAMLDecision result = TSBSAMLDecision.sadnPermit;
		if (0 == system.fpc_unicodestr_compare_equal(S, "Permit"))
			result = TSBSAMLDecision.sadnPermit;
		else if (0 == system.fpc_unicodestr_compare_equal(S, "Deny"))
			result = TSBSAMLDecision.sadnDeny;
		else if (0 == system.fpc_unicodestr_compare_equal(S,
				"Indeterminate"))
			result = TSBSAMLDecision.sadnIndeterminate;
		else
			throw new EElSAMLError(725009, "Invalid XML element.");
		return result;
	}

	protected final String decisionToStr(
			TSBSAMLDecision D) {
		String result = "";
		// Branches on the enum ordinal to mirror strToDecision: 0 gives Permit, 1 gives Deny and 2
		// gives Indeterminate, while any other ordinal leaves the empty string.
		switch (D.fpcOrdinal()) {
		case 0:
			result = "Permit";
			break;
		case 1:
			result = "Deny";
			break;
		case 2:
			result = "Indeterminate";
			break;
		}
		return result;
	}

	protected final TElSAMLActionElement getAction(int Index) {
		TElSAMLActionElement result = null;
		if (Index < 0 || FActions.getCount() <= Index)
			result = null;
		else
			result = (TElSAMLActionElement) FActions.getItem(Index);
		return result;
	}

	public final int getActionCount() {
		int i = 0;
		int result = FActions.getCount();
		return result;
	}

	public TElSAMLAuthzDecisionStatementElement() {
		FActions = new ArrayList();
	}

	public void Destroy() {
		cleanup();
		Object[] os = new Object[] { FActions };
		SBUtils.freeAndNil(os);
		FActions = (ArrayList) os[0];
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
		TElXMLNodeSet Nodes = null;
		TElXMLNamespaceMap NSMap = null;
		TElSAMLActionElement Action = null;
		int i = 0;
		if (Element == null)
			throw new EElSAMLError(725003, "No XML element available.");
		if (0 != system.fpc_unicodestr_compare_equal(
				Element.getLocalName(), "AuthzDecisionStatement"))
			throw new EElSAMLError(725009, "Invalid XML element.");
		// Runs only after the null and name checks pass, so a rejected element leaves earlier
		// values in place. After this point, a failure part-way through leaves the object partly
		// filled.
		clear();
		FXMLElement = Element;
		Attr = (TElXMLDOMAttr) Element.getAttributes().getNamedItem(
				"Resource");
		if (Attr == null)
			throw new EElSAMLError("Missing required attribute");
		FResource = Attr.getValue();
		Node = Element.getAttributes().getNamedItem("Decision");
		if (Node == null)
			throw new EElSAMLError("Missing required attribute");
		// Decision text such as "Deny" becomes sadnDeny, while an unknown value stops the load
		// after Resource has already been stored.
		FDecision = strToDecision(((TElXMLDOMAttr) Node).getValue());
		// Evidence is read before the actions here, although saveToXML writes the actions first;
		// each child is looked up separately, so the reading order does not change what is loaded.
		Elem = SBXMLSAMLCore.findChildElement(Element,
				"Evidence", "urn:oasis:names:tc:SAML:2.0:assertion");
		if (Elem != null) {
			FEvidence = new TElSAMLEvidenceElement();
			FEvidence.loadFromXML(Elem);
		}
		// The XPath prefix needs this mapping to the assertion namespace, and the finally block
		// frees the node set and the map whether or not an action fails to load.
		NSMap = new TElXMLNamespaceMap();
		try {
			NSMap.addNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
			Nodes = Element.selectNodes("saml:Action", NSMap);
			if (Nodes != null) {
				for (i = 0; i <= Nodes.getCount() - 1; i++) {
					Action = new TElSAMLActionElement();
					Action.loadFromXML((TElXMLDOMElement) Nodes
							.getNode(i));
					FActions.add(Action);
				}
			}
		} finally {
			Object[] os = new Object[] { Nodes };
			SBUtils.freeAndNil(os);
			Nodes = (TElXMLNodeSet) os[0];
			os = new Object[] { NSMap };
			SBUtils.freeAndNil(os);
			NSMap = (TElXMLNamespaceMap) os[0];
		}
	}

	public TElXMLDOMElement saveToXML(
			TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement Elem = null;
		int i = 0;
		TElXMLDOMElement Result = SBXMLSAMLCore
				.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion",
						"AuthzDecisionStatement");
		Result.setAttribute("Resource", FResource);
		Result.setAttribute("Decision", decisionToStr(FDecision));
		// The schema sequence puts the actions before Evidence.
		for (i = 0; i <= FActions.getCount() - 1; i++) {
			Elem = ((TElSAMLActionElement) FActions.getItem(i))
					.saveToXML(Document, Formatter);
			Result.appendChild(Elem);
		}
		if (FEvidence != null) {
			Elem = FEvidence.saveToXML(Document, Formatter);
			Result.appendChild(Elem);
		}
		return Result;
	}

	/**
	 * Appends an empty action object and returns the value the list's add reports for it, for use
	 * with getActions.
	 */
	public final int addAction() {
		int i = 0;
		int result = FActions.add(new TElSAMLActionElement());
		return result;
	}

	public final void removeAction(int Index) {
		if (Index >= 0 && FActions.getCount() > Index)
			FActions.removeAt(Index);
	}

	public String getResource() {
		String result = "";
		result = FResource;
		return result;
	}

	public void setResource(String newValue) {
		FResource = newValue;
	}

	/**
	 * Returns FDecision, which stays null until loadFromXML or setDecision assigns it.
	 */
	public TSBSAMLDecision getDecision() {
		TSBSAMLDecision result = TSBSAMLDecision.sadnPermit;
		result = FDecision;
		return result;
	}

	public void setDecision(TSBSAMLDecision newValue) {
		FDecision = newValue;
	}

	public TElSAMLEvidenceElement getEvidence() {
		TElSAMLEvidenceElement result = null;
		result = FEvidence;
		return result;
	}

	public void setEvidence(TElSAMLEvidenceElement newValue) {
		FEvidence = newValue;
	}

	public final TElSAMLActionElement getActions(int Index) {
		TElSAMLActionElement result = getAction(Index);
		return result;
	}
}
