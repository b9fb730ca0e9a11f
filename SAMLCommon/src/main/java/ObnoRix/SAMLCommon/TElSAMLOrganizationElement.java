/*
 * Reads and writes a SAML 2.0 metadata Organization element as four lists: extension elements,
 * organization names, display names and URLs. loadFromXML first checks the element's local name
 * and calls clear(). It then gathers extensions from md:Extensions and selects each other child
 * kind through an md-prefixed path, requiring at least one of each kind. saveToXML writes the
 * children back in a fixed order (Extensions, names, display names, URLs) and applies the same
 * at-least-one rule. Destroy releases the list contents, then the lists, then the base class.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public class TElSAMLOrganizationElement extends TElSAMLElement 
{

	/**
	 * Holds a generic TElSAMLElement for each non-metadata-namespace element child of
	 * md:Extensions, in document order.
	 */
	protected ArrayList FExtensions = new ArrayList();
	/**
	 * These three lists hold the name, display-name and URL wrappers; loadFromXML and saveToXML
	 * each throw error 725009 when any of them is empty.
	 */
	protected ArrayList FOrganizationNames = new ArrayList();
	protected ArrayList FOrganizationDisplayNames = new ArrayList();
	protected ArrayList FOrganizationURLs = new ArrayList();


	/**
	 * Shared by clear and Destroy; it passes each list to freeList but keeps the field references,
	 * so clear leaves the lists usable for a later load.
	 */
	private void cleanup() {
		SBXMLSAMLCore.freeList(FExtensions);
		SBXMLSAMLCore.freeList(FOrganizationNames);
		SBXMLSAMLCore.freeList(FOrganizationDisplayNames);
		SBXMLSAMLCore.freeList(FOrganizationURLs);
	}

	/**
	 * The item contents go through cleanup before the lists themselves are freed and the fields
	 * set to null, so the object cannot be reused after this call.
	 */
	public void Destroy() {
		cleanup();

		{
			// The one-slot array lets freeAndNil null the reference, and that null is copied back
			// into the field.
			Object[] o = {FExtensions};
			SBUtils.freeAndNil(o);
			FExtensions = (ArrayList)o[0];
		}
	
		{
			Object[] o = {FOrganizationNames};
			SBUtils.freeAndNil(o);
			FOrganizationNames = (ArrayList)o[0];
		}
	
		{
			Object[] o = {FOrganizationDisplayNames};
			SBUtils.freeAndNil(o);
			FOrganizationDisplayNames = (ArrayList)o[0];
		}
	
		{
			Object[] o = {FOrganizationURLs};
			SBUtils.freeAndNil(o);
			FOrganizationURLs = (ArrayList)o[0];
		}
	
		super.Destroy();
	}
	
	public void clear() {
		cleanup();
		
		super.clear();
	}
	
	public void loadFromXML(TElXMLDOMElement Element) {
		TElXMLDOMElement Elem = null;
		TElXMLDOMNode Node = null;
		TElSAMLElement SAMLElem = null;
		TElXMLNamespaceMap map = null;
		TElXMLNodeSet Nodes = null;
		int i = 0; 
	
		if (Element == null)
			throw new EElSAMLError(725003, "No XML element available.");


		// A nonzero result means the strings differ, so any local name other than Organization is
		// rejected; the namespace is not checked here.
		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Organization") != 0)
			throw new EElSAMLError(725009, "Invalid XML element.");


		// Clearing first makes a reload replace the earlier content. If a later check throws, the
		// lists keep whatever was parsed before the failure.
		clear();
				
		FXMLElement = Element;
				
		// A missing Extensions element is allowed and simply leaves FExtensions empty.
		Elem = SBXMLSAMLCore.findChildElement(Element, "Extensions", "urn:oasis:names:tc:SAML:2.0:metadata");
		if (Elem != null) {	
			Node = Elem.getFirstChild();
			while (Node != null) {
				// only elements from foreign namespaces are treated as extensions
				if ((Node instanceof TElXMLDOMElement)  && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:metadata") != 0)) {
					SAMLElem = new TElSAMLElement();
					SAMLElem.loadFromXML((TElXMLDOMElement)(Node));
					FExtensions.add(SAMLElem);    
				}							
				Node = Node.getNextSibling();			
			}				
		}
						
		// The md prefix is bound to the metadata namespace so that the path matches
		// OrganizationName elements in that namespace.
		map = new TElXMLNamespaceMap();
		try
		{
			map.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
			Nodes = Element.selectNodes("md:OrganizationName", map);
			if (Nodes != null) {
				// When the count is 0 the bound is -1 and the loop body never runs.
				for (i = 0; i <= Nodes.getCount()-1; i++) {
					SAMLElem = new TElSAMLOrganizationNameElement();
					SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i));
					FOrganizationNames.add(SAMLElem);
				}
			}
		}
		finally
		{
			{
				Object[] o = {Nodes};
				SBUtils.freeAndNil(o);
				Nodes = (TElXMLNodeSet)o[0];
			}
			{
				Object[] o = {map};
				SBUtils.freeAndNil(o);
				map = (TElXMLNamespaceMap)o[0];
			}
		}
		
		// For example, an Organization with two names and no display name passes this check and
		// then fails at the display-name check below.
		if (FOrganizationNames.getCount() < 1)
			throw new EElSAMLError(725009, "Invalid XML element.");				

		map = new TElXMLNamespaceMap();
		try
		{
			map.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
			Nodes = Element.selectNodes("md:OrganizationDisplayName", map);
			if (Nodes != null) {
				for (i = 0; i <= Nodes.getCount()-1; i++) {
					SAMLElem = new TElSAMLOrganizationDisplayNameElement();
					SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i));
					FOrganizationDisplayNames.add(SAMLElem);
				}
			}
		}
		finally
		{
			{
				Object[] o = {Nodes};
				SBUtils.freeAndNil(o);
				Nodes = (TElXMLNodeSet)o[0];
			}
			{
				Object[] o = {map};
				SBUtils.freeAndNil(o);
				map = (TElXMLNamespaceMap)o[0];
			}
		}
				
		if (FOrganizationDisplayNames.getCount() < 1)
			throw new EElSAMLError(725009, "Invalid XML element.");
	
		TElXMLNamespaceMap NSMap = new TElXMLNamespaceMap();
		try
		{
			NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
			Nodes = Element.selectNodes("md:OrganizationURL", NSMap);
			if (Nodes != null) {
				for (i = 0; i <= Nodes.getCount()-1; i++) {
					SAMLElem = new TElSAMLOrganizationURLElement();
					SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i));
					FOrganizationURLs.add(SAMLElem);
				}
			}
		}
		finally
		{
			{
				Object[] o = {Nodes};
				SBUtils.freeAndNil(o);
				Nodes = (TElXMLNodeSet)o[0];
			}
			{
				Object[] o = {NSMap};
				SBUtils.freeAndNil(o);
				NSMap = (TElXMLNamespaceMap)o[0];
			}
		}
		
		if (FOrganizationURLs.getCount() < 1)
			throw new EElSAMLError(725009, "Invalid XML element.");
	}

	/**
	 * The result element is built fresh in Document, and its child order follows the metadata
	 * schema sequence.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Sub = null;
		TElXMLDOMElement result = null;
		int i = 0; 
	
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "Organization");
	
		// An Extensions wrapper is written only when there is at least one extension, so no empty
		// Extensions element is produced.
		if (FExtensions.getCount() > 0) {
			Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "Extensions");
			result.appendChild(Elem);
			for (i = 0; i <= FExtensions.getCount()-1; i++) {
				Sub = ((TElSAMLElement)FExtensions.getItem(i)).saveToXML(Document);
				Elem.appendChild(Sub);
			}
		}			
				
		// The nested checks throw on the first empty required list, in the order names, display
		// names, URLs.
		if (FOrganizationNames.getCount() >= 1) {
			for (i = 0; i <= FOrganizationNames.getCount()-1; i++) {
				Elem = ((TElSAMLElement)FOrganizationNames.getItem(i)).saveToXML(Document);
				result.appendChild(Elem);
			}	
			
			if (FOrganizationDisplayNames.getCount() >= 1) {
				for (i = 0; i <= FOrganizationDisplayNames.getCount()-1; i++) {
					Elem = ((TElSAMLElement)FOrganizationDisplayNames.getItem(i)).saveToXML(Document);
					result.appendChild(Elem);
				}
				
				if (FOrganizationURLs.getCount() >= 1) {
					for (i = 0; i <= FOrganizationURLs.getCount()-1; i++) {
						Elem = ((TElSAMLElement)FOrganizationURLs.getItem(i)).saveToXML(Document);
						result.appendChild(Elem);
					}
				}
				else
					throw new EElSAMLError(725009, "Invalid XML element.");
			}
			else
				throw new EElSAMLError(725009, "Invalid XML element.");
		}
		else
			throw new EElSAMLError(725009, "Invalid XML element.");
		
		return result;
	}

	/**
	 * The getters return the live lists rather than copies, so callers who add or remove items
	 * change what saveToXML writes.
	 */
	public ArrayList getExtensions() { 
		ArrayList result = null;

		result = FExtensions;
    
		return result;
	}

	public ArrayList getOrganizationNames() {
		ArrayList result = null;

		result = FOrganizationNames;

		return result;
	}

	public ArrayList getOrganizationDisplayNames() {
		ArrayList result = null;

		result = FOrganizationDisplayNames;

		return result;
	}

	public ArrayList getOrganizationURLs() {
		ArrayList result = null;

		result = FOrganizationURLs;

		return result;
	}
}
