/*
 * Maps an md:IDPSSODescriptor metadata element to and from an XML DOM, on top of the SSO
 * descriptor fields handled by the superclass. loadFromXML first lets the superclass read the
 * shared part. It then reads the optional WantAuthnRequestsSigned attribute and fills four element
 * lists and one string list from the children. saveToXML reverses this after the superclass has
 * built the element, and both directions raise EElSAMLError 725009 for a descriptor with no
 * SingleSignOnService. The lists are created once in the constructor, emptied by clear through
 * cleanup and released by Destroy, and the getters hand out the same lists that saveToXML writes
 * from.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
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

public class TElSAMLIDPSSODescriptorElement extends TElSAMLSSODescriptorType
{
	/**
	 * Attribute value; it is written out only when FUseWantAuthnRequestsSigned is true.
	 */
	protected boolean FWantAuthnRequestsSigned;
	/**
	 * Records whether the attribute was present on load or should be emitted on save, so an absent
	 * attribute stays absent instead of being written as false.
	 */
	protected boolean FUseWantAuthnRequestsSigned;
	/**
	 * Holds TElSAMLSingleSignOnServiceElement items; load and save both fail unless it holds at
	 * least one.
	 */
	protected ArrayList FSingleSignOnServices;
	protected ArrayList FNameIDMappingServices;
	protected ArrayList FAssertionIDRequestServices;
	/**
	 * Plain strings taken from the text of each md:AttributeProfile child, not element objects.
	 */
	protected TElStringList FAttributeProfiles;
	protected ArrayList FAttributes;
	
	/**
	 * Shared by clear and Destroy: resets both flags, hands each element list to
	 * SBXMLSAMLCore.freeList and empties the profile strings, leaving the element name as it is.
	 */
	private final void cleanup()
	{
		FWantAuthnRequestsSigned = false;
        FUseWantAuthnRequestsSigned = false;
        SBXMLSAMLCore.freeList(FSingleSignOnServices);
		SBXMLSAMLCore.freeList(FNameIDMappingServices);
		SBXMLSAMLCore.freeList(FAssertionIDRequestServices);
		SBXMLSAMLCore.freeList(FAttributes);
        FAttributeProfiles.clear();
		
	}
	
	/**
	 * Every list is allocated here, so the other methods use them without null checks until
	 * Destroy runs.
	 */
	public TElSAMLIDPSSODescriptorElement()
	{
		super();
		FElementName = "IDPSSODescriptor";
        FUseWantAuthnRequestsSigned = false;
        FUseWantAuthnRequestsSigned = false;
        FSingleSignOnServices = new ArrayList();
		FNameIDMappingServices = new ArrayList();
		FAssertionIDRequestServices = new ArrayList();
        FAttributeProfiles = new TElStringList();
        FAttributes = new ArrayList();
	}
	
	/**
	 * Order matters: cleanup runs while the lists still exist, and only then is each list object
	 * released.
	 */
	public void Destroy()
	{
		cleanup();
		// Each field is wrapped in a one-element array so freeAndNil can replace the reference;
		// reading slot 0 back stores that result in the field.
		Object[] ssoRef = new Object[] { FSingleSignOnServices };
		SBUtils.freeAndNil(ssoRef);
		FSingleSignOnServices = (ArrayList) ssoRef[0];
		Object[] nameIDMappingRef = new Object[] { FNameIDMappingServices };
		SBUtils.freeAndNil(nameIDMappingRef);
		FNameIDMappingServices = (ArrayList) nameIDMappingRef[0];
		Object[] assertionIDRequestRef = new Object[] { FAssertionIDRequestServices };
		SBUtils.freeAndNil(assertionIDRequestRef);
	    FAssertionIDRequestServices = (ArrayList) assertionIDRequestRef[0];
		Object[] profilesRef = new Object[] { FAttributeProfiles };
		SBUtils.freeAndNil(profilesRef);
		FAttributeProfiles = (TElStringList) profilesRef[0];
		Object[] attributesRef = new Object[] { FAttributes };
		SBUtils.freeAndNil(attributesRef);
	    FAttributes = (ArrayList) attributesRef[0];
		// The element name goes through the same one-slot pattern with releaseString before the
		// superclass tears down its own state.
		String[] nameRef = new String[1];
		system.fpc_initialize_array_unicodestring(nameRef, 0);
		nameRef[0] = FElementName;
		SBUtils.releaseString(nameRef);
		FElementName = nameRef[0];
		super.Destroy();
	}
	
	/**
	 * Resets this class's state first, then the superclass's.
	 */
	public void clear()
	{
	 	cleanup();
		super.clear();
        
	}
	
	/**
	 * After the superclass part, children are read in this order: SingleSignOnService,
	 * AssertionIDRequestService, NameIDMappingService, AttributeProfile, Attribute. Each matching
	 * node becomes a new item, parsed by its own class's loadFromXML and appended to its list.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Attr;
		TElSAMLElement SAMLElem;
		TElXMLNodeSet Nodes;
		int i;
		
		Attr = null;
		SAMLElem = null;
		Nodes = null;
		i = 0;
		super.loadFromXML(Element);
		// An absent attribute leaves both flags unchanged.
		Attr = Element.getAttributes().getNamedItem("WantAuthnRequestsSigned");
		if (Attr != null)
		{
			FWantAuthnRequestsSigned = SBXMLSAMLCore.xmlStrToBool(((TElXMLDOMAttr) Attr).getValue());
			// Marks the attribute as present so saveToXML writes it back.
			FUseWantAuthnRequestsSigned = true;
		}
		
		// The md prefix in the query below resolves only through this map; a fresh map is built
		// for each query and freed in its finally block.
		TElXMLNamespaceMap nsMap = new TElXMLNamespaceMap();	
		try {
			nsMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
			Nodes = Element.selectNodes("md:SingleSignOnService", nsMap);
			if (Nodes != null)
			{
				i = 0;
				// Loop pattern used throughout: stop is the last index, so the guard skips an
				// empty set and the do-while runs i from 0 to stop. With 3 nodes, stop is 2; after
				// the pass with i = 2, i becomes 3, stop != 2 is false, and the loop ends.
				int stop = Nodes.getCount() - 1;
				if (stop >= i)
				{
					do
					{
						SAMLElem = new TElSAMLSingleSignOnServiceElement();
						// If the child's load throws, the new item is never added to the list and
						// the exception passes through the finally block.
						SAMLElem.loadFromXML((TElXMLDOMElement) Nodes.getNode(i));
						FSingleSignOnServices.add(SAMLElem);
						// The list now holds the reference, so the local is cleared before the
						// next pass.
						SAMLElem = null;
						i++;
					}
					while (stop != i - 1);
				}
			}
		} finally {
			// Runs even when a child load throws, so the node set and namespace map are released
			// on every path.
			Object[] nodesRef = new Object[] { Nodes };
			SBUtils.freeAndNil(nodesRef);
			Nodes = (TElXMLNodeSet) nodesRef[0];
			Object[] mapRef = new Object[] { nsMap };
			SBUtils.freeAndNil(mapRef);
			nsMap = (TElXMLNamespaceMap) mapRef[0];
		}
		// at least one SingleSignOnService is required
	    if (FSingleSignOnServices.getCount() >= 1)
	    {
			// Reached only when at least one SingleSignOnService was read; otherwise none of the
			// remaining children are loaded.
			nsMap = new TElXMLNamespaceMap();
			try {
				nsMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
				Nodes = Element.selectNodes("md:AssertionIDRequestService", nsMap);
				if (Nodes != null)
				{
					i = 0;
					int stop = Nodes.getCount() - 1;
					if (stop >= i)
					{
						do
						{
							SAMLElem = new TElSAMLAssertionIDRequestServiceElement();
							SAMLElem.loadFromXML((TElXMLDOMElement) Nodes.getNode(i));
							FAssertionIDRequestServices.add(SAMLElem);
							SAMLElem = null;
							i++;
						}
						while (stop != i - 1);
					}
				}
			} finally {
				Object[] nodesRef = new Object[] { Nodes };
				SBUtils.freeAndNil(nodesRef);
				Nodes = (TElXMLNodeSet) nodesRef[0];
				Object[] mapRef = new Object[] { nsMap };
				SBUtils.freeAndNil(mapRef);
				nsMap = (TElXMLNamespaceMap) mapRef[0];
			}
			nsMap = new TElXMLNamespaceMap();
			try {
				nsMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
				Nodes = Element.selectNodes("md:NameIDMappingService", nsMap);
				if (Nodes != null)
				{
					i = 0;
					int stop = Nodes.getCount() - 1;
					if (stop >= i)
					{
						do
						{
							SAMLElem = new TElSAMLNameIDMappingServiceElement();
							SAMLElem.loadFromXML((TElXMLDOMElement) Nodes.getNode(i));
							FNameIDMappingServices.add(SAMLElem);
							SAMLElem = null;
							i++;
						}
						while (stop != i - 1);
					}
				}
			} finally {
				Object[] nodesRef = new Object[] { Nodes };
				SBUtils.freeAndNil(nodesRef);
				Nodes = (TElXMLNodeSet) nodesRef[0];
				Object[] mapRef = new Object[] { nsMap };
				SBUtils.freeAndNil(mapRef);
				nsMap = (TElXMLNamespaceMap) mapRef[0];
			}
			nsMap = new TElXMLNamespaceMap();
			try {
				nsMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
				Nodes = Element.selectNodes("md:AttributeProfile", nsMap);
				if (Nodes != null)
				{
					i = 0;
					int stop = Nodes.getCount() - 1;
					if (stop >= i)
					{
						do
						{
							// Only the text content is kept; any attributes on md:AttributeProfile
							// are not stored.
							FAttributeProfiles.add(((TElXMLDOMElement) Nodes.getNode(i)).getTextContent());
							i++;
						}
						while (stop != i - 1);
					}
				}
			} finally {
				Object[] nodesRef = new Object[] { Nodes };
				SBUtils.freeAndNil(nodesRef);
				Nodes = (TElXMLNodeSet) nodesRef[0];
				Object[] mapRef = new Object[] { nsMap };
				SBUtils.freeAndNil(mapRef);
				nsMap = (TElXMLNamespaceMap) mapRef[0];
			}
			// Attributes live in the SAML assertion namespace, so this map binds saml instead of
			// md.
			TElXMLNamespaceMap NSMap = new TElXMLNamespaceMap();
		
			try
			{
				NSMap.addNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
				Nodes = Element.selectNodes("saml:Attribute", NSMap);
				if (Nodes != null)
				{
					i = 0;
					int stop = Nodes.getCount() - 1;
					if (stop >= i)
					{
						do
						{
							SAMLElem = new TElSAMLAttributeElement();
							SAMLElem.loadFromXML((TElXMLDOMElement) Nodes.getNode(i));
							FAttributes.add(SAMLElem);
							SAMLElem = null;
							i++;
						}
						while (stop != i - 1);
					}
				}
			} finally {
				Object[] nodesRef = new Object[] { Nodes };
				SBUtils.freeAndNil(nodesRef);
				Nodes = (TElXMLNodeSet) nodesRef[0];
				Object[] mapRef = new Object[] { NSMap };
				SBUtils.freeAndNil(mapRef);
				NSMap = (TElXMLNamespaceMap) mapRef[0];
			}
		} 
		else
		{
			// Reached when no SingleSignOnService child was found; by then the superclass part and
			// the WantAuthnRequestsSigned flags have already been loaded into this object.
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
	}
	
	/**
	 * Children are written in a fixed order: SingleSignOnService, NameIDMappingService,
	 * AssertionIDRequestService, AttributeProfile, Attribute. Changing the loop order changes the
	 * output.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement Elem;
		TElXMLDOMElement result;
		int i;
		
		Elem = null;
		result = null;
		i = 0;
		// The superclass builds the element itself; this method only adds the attribute and the
		// children to it.
		result = super.saveToXML(Document, Formatter);
		// When this flag is false the attribute is omitted even if FWantAuthnRequestsSigned is
		// true.
		if (FUseWantAuthnRequestsSigned)
		{
			result.setAttribute("WantAuthnRequestsSigned", SBXMLSAMLCore.boolToXMLStr(FWantAuthnRequestsSigned));
		}
		 // Same rule as loading: without a SingleSignOnService nothing is appended and an error is
		 // raised instead.
		 if (FSingleSignOnServices.getCount() >= 1)
		    {
		    	 i = 0;
		    	int stop = FSingleSignOnServices.getCount() - 1;
		    	if (stop >= i)
		    	{
		    		do
		    		{
		    			Elem = ((TElSAMLElement) FSingleSignOnServices.getItem(i)).saveToXML(Document);
		    			result.appendChild(Elem);
		    			Elem = null;
		    			i++;
		    		}
		    		while (stop != i - 1);
		    	}
		    	i = 0;
		    	int stop1 = FNameIDMappingServices.getCount() - 1;
		    	if (stop1 >= i)
		    	{
		    		do
		    		{
		    			Elem = ((TElSAMLElement) FNameIDMappingServices.getItem(i)).saveToXML(Document);
		    			result.appendChild(Elem);
		    			Elem = null;
		    			i++;
		    		}
		    		while (stop1 != i - 1);
		    	}
		    	i = 0;
		    	int stop2 = FAssertionIDRequestServices.getCount() - 1;
		    	if (stop2 >= i)
		    	{
		    		do
		    		{
		    			Elem = ((TElSAMLElement) FAssertionIDRequestServices.getItem(i)).saveToXML(Document);
		    			result.appendChild(Elem);
		    			Elem = null;
		    			i++;
		    		}
		    		while (stop2 != i - 1);
		    	}
		    	i = 0;
		    	int stop3 = FAttributeProfiles.getCount() - 1;
		    	if (stop3 >= i)
		        {
		    		do 
		    		{
		    			// Profiles are stored as strings, so each one is wrapped in a new
		    			// metadata-namespace element here.
		    			Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "AttributeProfile");
		    			Elem.setTextContent(FAttributeProfiles.getString(i));
		    			result.appendChild(Elem);
		    			Elem = null;
		    			i++;
		    		}
		    		while (stop3 != i - 1);
		        }
		    	i = 0;
		    	int stop4 = FAttributes.getCount() - 1;
		    	if (stop4 >= i)
		        {
		        	do 
			        {
		                Elem = ((TElSAMLElement) FAttributes.getItem(i)).saveToXML(Document);
			        	result.appendChild(Elem);
			        	Elem = null;
			        	i++;
			        }
		        	while(stop4 != i - 1);
		        }
			return result;
		    }
		    else
		    {
		      // The element the superclass built is not returned to the caller on this path.
		      throw new EElSAMLError(725009, "Invalid XML element.");
		    }
	}

	public boolean getWantAuthnRequestsSigned() {
		boolean result;
		
		result = false;
		result = FWantAuthnRequestsSigned;
		return result;
	}

	public void setWantAuthnRequestsSigned(boolean value) {
		FWantAuthnRequestsSigned = value;
	}

	public boolean getUseWantAuthnRequestsSigned() {
		boolean result;
		
		result = false;
		result = FUseWantAuthnRequestsSigned;
		return result;
	}

	public void setUseWantAuthnRequestsSigned(boolean value) {
		FUseWantAuthnRequestsSigned = value;
	}

	/**
	 * Returns the list itself, so items a caller adds are written by saveToXML and passed to
	 * freeList by cleanup.
	 */
	public ArrayList getSingleSignOnServices() {
		ArrayList result;
		
		result = null;
		result = FSingleSignOnServices;
		return result;
	}

	public ArrayList getNameIDMappingServices() {
		ArrayList result;
		
		result = null;
		result = FNameIDMappingServices;
		return result;
	}

	public ArrayList getAssertionIDRequestServices() {
		ArrayList result;
		
		result = null;
		result = FAssertionIDRequestServices;
		return result;
	}

	public TElStringList getAttributeProfiles() {
		TElStringList result;
		
		result = null;
		result = FAttributeProfiles;
		return result;
	}

	public ArrayList getAttributes() {
		ArrayList result;
		
		result = null;
		result = FAttributes;
		return result;
	}
}
