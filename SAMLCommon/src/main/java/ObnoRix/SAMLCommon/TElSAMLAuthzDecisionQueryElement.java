/*
 * Reads and writes a SAML AuthzDecisionQuery by extending the subject-query base type with a
 * Resource attribute, a list of Action child objects and an optional Evidence child. loadFromXML
 * calls the base load first, then reads Resource, builds one action object per matched Action
 * child and loads Evidence. saveToXML takes the element built by the base save, sets Resource and
 * appends the actions in list order, then Evidence. The actions list is created in the constructor
 * and emptied through cleanup by clear, and the list object itself is freed only in Destroy.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

/*
*                   SAMLAuthzDecisionQueryElement 
*/
public class TElSAMLAuthzDecisionQueryElement extends TElSAMLSubjectQueryAbstractType {
	/**
	 * Holds an AuthzDecisionQuery: the subject query plus a required Resource, any number of
	 * Action children and an optional Evidence.
	 */
	protected String FResource;

	protected ArrayList FActions;

	protected TElSAMLEvidenceElement FEvidence;

	private final void cleanup() {
		// the library helpers take a one-element array so they can reset the reference
		String[] ss = new String[] { FResource };
		SBUtils.releaseString(ss);
		FResource = ss[0];
		SBXMLSAMLCore.freeList(FActions);
		Object[] os = new Object[] { FEvidence };
		SBUtils.freeAndNil(os);
		FEvidence = (TElSAMLEvidenceElement) os[0];
	}

	/**
	 * Returns null instead of raising an error when Index is outside 0..count-1, for example index
	 * 2 of a two-action list.
	 */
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

	public TElSAMLAuthzDecisionQueryElement() {
		FActions = new ArrayList();
		FElementName = "AuthzDecisionQuery";
	}

	/**
	 * Only Destroy frees the list object itself; clear keeps it so the same object can be reloaded
	 * or have actions added afterwards.
	 */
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
		TElXMLNodeSet Nodes = null;
		TElXMLDOMAttr Attr = null;
		TElXMLNamespaceMap NSMap = null;
		TElSAMLActionElement Action = null;
		int i = 0;
		super.loadFromXML(Element);
		Attr = (TElXMLDOMAttr) Element.getAttributes().getNamedItem(
				"Resource");
		if (Attr == null)
			throw new EElSAMLError("Missing required attribute");
		FResource = Attr.getValue();
		// The map binds the prefix in the XPath expression to the assertion namespace, so only
		// Action children in that namespace match. The finally block frees the map and the node
		// set even when an action fails to load, in which case actions loaded before the failure
		// stay in FActions.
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
		Elem = SBXMLSAMLCore.findChildElement(Element,
				"Evidence", "urn:oasis:names:tc:SAML:2.0:assertion");
		// Evidence is optional when loading, as saveToXML skips it when it is null.
		if (Elem != null) {
			FEvidence = new TElSAMLEvidenceElement();
			FEvidence.loadFromXML(Elem);
		}
	}

	public TElXMLDOMElement saveToXML(
			TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement Elem = null;
		int i = 0;
		TElXMLDOMElement Result = super.saveToXML(Document, Formatter);
		Result.setAttribute("Resource", FResource);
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
	 * Appends an empty action object and returns the value the list's add reports for it, which
	 * callers can pass to getActions to fill the action in.
	 */
	public final int addAction() {
		int i = 0;
		int result = FActions.add(new TElSAMLActionElement());
		return result;
	}

	/**
	 * Indexes outside 0..count-1 are ignored without an error.
	 */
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
