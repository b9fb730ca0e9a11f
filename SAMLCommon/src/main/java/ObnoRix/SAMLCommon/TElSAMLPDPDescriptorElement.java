/*
 * Reads and writes a PDPDescriptor element in SAML metadata on top of the role descriptor base
 * class, which handles the shared part first. loadFromXML calls the base and then collects
 * AuthzService wrappers, of which at least one is required. It also collects optional
 * AssertionIDRequestService wrappers and NameIDFormat values kept as plain strings. saveToXML
 * appends the same three groups in that order to the element the base returns, and throws if there
 * is no AuthzService. cleanup empties all three collections for both clear and Destroy.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElSAMLPDPDescriptorElement extends TElSAMLRoleDescriptorElement {
	
	/**
	 * These stay null until the constructor creates them, and Destroy sets them back to null.
	 */
	protected ArrayList FAuthzServices = null;
	protected ArrayList FAssertionIDRequestServices = null;
	/**
	 * NameIDFormat values are stored as text only, so no wrapper objects exist for them.
	 */
	protected TElStringList FNameIDFormats = null;


	private void cleanup() {
		SBXMLSAMLCore.freeList(FAuthzServices);
		SBXMLSAMLCore.freeList(FAssertionIDRequestServices);

		// Strings need no per-item release, so clearing the list is enough.
		FNameIDFormats.clear();
	}

	public TElSAMLPDPDescriptorElement() {
		super();

		FElementName = "PDPDescriptor";

		FAuthzServices = new ArrayList();
		FAssertionIDRequestServices = new ArrayList();
		FNameIDFormats = new TElStringList();
	}

	/**
	 * The collections are emptied before they are freed, and the base class is torn down last.
	 */
	public void Destroy() {
		cleanup();
		
		{
			Object[] o = {FAuthzServices};
			SBUtils.freeAndNil(o);
			FAuthzServices = (ArrayList)o[0];
		}
	
		{
			Object[] o = {FAssertionIDRequestServices};
			SBUtils.freeAndNil(o);
			FAssertionIDRequestServices = (ArrayList)o[0];
		}
		
		{
			Object[] o = {FNameIDFormats};
			SBUtils.freeAndNil(o);
			FNameIDFormats = (TElStringList)o[0];
		}
		
		super.Destroy();
	}

	public void clear() {
		cleanup();

		super.clear();
	}
	
	public void loadFromXML(TElXMLDOMElement Element) {
		TElXMLNamespaceMap map = null;
		TElXMLNodeSet Nodes = null;
		TElSAMLElement SAMLElem = null;
		int i = 0; 

		// The base class reads the shared role-descriptor content before the PDP-specific children
		// are read.
		super.loadFromXML(Element);
		
		map = new TElXMLNamespaceMap();
		try
		{
			map.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
			Nodes = Element.selectNodes("md:AuthzService", map);
			if (Nodes != null) {
				for (i = 0; i <= Nodes.getCount()-1; i++) {
					SAMLElem = new TElSAMLAuthzServiceElement();
					SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i));
					FAuthzServices.add(SAMLElem);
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

		// Error 725009 is raised after the AuthzService scan when none was found, because at least
		// one is required.
		if (FAuthzServices.getCount() < 1)
			throw new EElSAMLError(725009, "Invalid XML element.");


		// AssertionIDRequestService is optional, so this block has no count check.
		TElXMLNamespaceMap NSMap = new TElXMLNamespaceMap();
		try
		{
			NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
			Nodes = Element.selectNodes("md:AssertionIDRequestService", NSMap);
			if (Nodes != null) {
				for (i = 0; i <= Nodes.getCount()-1; i++) {
					SAMLElem = new TElSAMLAssertionIDRequestServiceElement();
					SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i));
					FAssertionIDRequestServices.add(SAMLElem);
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

		NSMap = new TElXMLNamespaceMap();
		try
		{
			NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
			Nodes = Element.selectNodes("md:NameIDFormat", NSMap);
			if (Nodes != null) {
				// Each NameIDFormat element adds its text content as one string, in document
				// order.
				for (i = 0; i <= Nodes.getCount()-1; i++)
					FNameIDFormats.add(((TElXMLDOMElement)Nodes.getNode(i)).getTextContent());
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
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement result = null;
		int i = 0;
		
		// PDP children are appended after whatever the base has already placed in the element.
		result = super.saveToXML(Document, Formatter);

		if (FAuthzServices.getCount() >= 1) {
			for (i = 0; i <= FAuthzServices.getCount()-1; i++) {
				Elem = ((TElSAMLElement)FAuthzServices.getItem(i)).saveToXML(Document);
				result.appendChild(Elem);
			}
		}
		else
			throw new EElSAMLError(725009, "Invalid XML element.");

		// An empty list gives a bound of -1, so nothing is written for it.
		for (i = 0; i <= FAssertionIDRequestServices.getCount()-1; i++) {
			Elem = ((TElSAMLElement)FAssertionIDRequestServices.getItem(i)).saveToXML(Document);
			result.appendChild(Elem);
		}
		
		// Each stored string becomes its own NameIDFormat element in the metadata namespace.
		if (FNameIDFormats.getCount() >= 1) {
			for (i = 0; i <= FNameIDFormats.getCount()-1; i++) {
				Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "NameIDFormat");
				Elem.setTextContent(FNameIDFormats.getString(i));
				result.appendChild(Elem);
			}
		}
		
		return result;
	}

	/**
	 * Returns the live list, so callers who change it change what saveToXML writes.
	 */
	public ArrayList getAuthzServices() {
	ArrayList result = null;
	
	result = FAuthzServices;
	
	return result; }

	public ArrayList getAssertionIDRequestServices() {
	ArrayList result = null;
	
	result = FAssertionIDRequestServices;
	
	return result; }

	public TElStringList getNameIDFormats() {
		TElStringList result = null;

		result = FNameIDFormats;

		return result;
	}
}
