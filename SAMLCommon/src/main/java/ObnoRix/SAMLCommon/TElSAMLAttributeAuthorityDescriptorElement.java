/*
 * Models an AttributeAuthorityDescriptor from SAML 2.0 metadata as five lists that are loaded
 * from, and saved back to, XML. It holds AttributeService, AssertionIDRequestService and Attribute
 * children as element objects, and NameIDFormat and AttributeProfile children as plain strings.
 * loadFromXML runs the superclass loader and then fills each list in turn. saveToXML appends the
 * children in that same order, after the superclass has built the root element. Both directions
 * demand at least one AttributeService. clear empties the lists through cleanup, and Destroy also
 * releases the list objects.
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

public class TElSAMLAttributeAuthorityDescriptorElement extends TElSAMLRoleDescriptorElement 
{
	/**
	 * The three ArrayList fields hold TElSAMLElement subclasses that this object creates and
	 * frees, while the two string lists hold text content only.
	 */
	protected ArrayList FAttributeServices;
	protected ArrayList FAssertionIDRequestServices;
	protected TElStringList FNameIDFormats;
	protected TElStringList FAttributeProfiles;
	protected ArrayList FAttributes;

	/**
	 * freeList is applied to the element lists, and the string lists are only cleared. The
	 * containers themselves stay usable, so clear can be followed by another loadFromXML.
	 */
	private final void cleanup()
	{
		SBXMLSAMLCore.freeList(FAttributeServices);
		SBXMLSAMLCore.freeList(FAssertionIDRequestServices);
		FNameIDFormats.clear();
		FAttributeProfiles.clear();
		SBXMLSAMLCore.freeList(FAttributes);
	}

	public TElSAMLAttributeAuthorityDescriptorElement()
	{
		super();
		// Element name passed to the role-descriptor base, set before any load or save.
		FElementName = "AttributeAuthorityDescriptor";
		FAttributeServices = new ArrayList();
		FAssertionIDRequestServices = new ArrayList();
		FNameIDFormats = new TElStringList();
		FAttributeProfiles = new TElStringList();
		FAttributes = new ArrayList();
	}

	@Override
	public void Destroy() {
		// The lists are emptied first, then each container is released through a one-element array
		// so freeAndNil can swap the field, and the value it leaves is written back.
		cleanup();
		
		Object[] tmpref_FAttributeServices =  new Object[1];
		tmpref_FAttributeServices[0] = FAttributeServices;
		SBUtils.freeAndNil(tmpref_FAttributeServices);
		FAttributeServices = (ArrayList)tmpref_FAttributeServices[0];
		
		Object[] tmpref_FAssertionIDRequestServices =  new Object[1];
		tmpref_FAssertionIDRequestServices[0] = FAssertionIDRequestServices;
		SBUtils.freeAndNil(tmpref_FAssertionIDRequestServices);
		FAssertionIDRequestServices = (ArrayList)tmpref_FAssertionIDRequestServices[0];
		
		Object[] tmpref_FNameIDFormats =  new Object[1];
		tmpref_FNameIDFormats[0] = FNameIDFormats;
		SBUtils.freeAndNil(tmpref_FNameIDFormats);
		FNameIDFormats = (TElStringList)tmpref_FNameIDFormats[0];
		
		Object[] tmpref_FAttributeProfiles =  new Object[1];
		tmpref_FAttributeProfiles[0] = FAttributeProfiles;
		SBUtils.freeAndNil(tmpref_FAttributeProfiles);
		FAttributeProfiles = (TElStringList)tmpref_FAttributeProfiles[0];
		
		Object[] tmpref_FAttributes =  new Object[1];
		tmpref_FAttributes[0] = FAttributes;
		SBUtils.freeAndNil(tmpref_FAttributes);
		FAttributes = (ArrayList)tmpref_FAttributes[0];
		
		super.Destroy();
	}

	@Override
	public void clear() {
		cleanup();
		super.clear();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element) 
	{
		TElXMLNodeSet Nodes = null;
		TElSAMLElement SAMLElem = null;
		TElXMLNamespaceMap NSMap;
		// The superclass loads first, and this method then reads only the children it owns.
		super.loadFromXML(Element);
		// Each query gets its own namespace map, because the finally block releases the map
		// together with the node set.
		NSMap = new TElXMLNamespaceMap();
		try {
			NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
			Nodes = Element.selectNodes("md:AttributeService", NSMap);
			if (Nodes != null)
			{
				// The loop runs from 0 to count minus one, so an empty node set gives stop_ = -1
				// and adds nothing.
				for(int i = 0, stop_ = Nodes.getCount() - 1; i <= stop_; i++)
				{
					SAMLElem = new TElSAMLAttributeServiceElement();
					SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i));
					FAttributeServices.add(SAMLElem);
				}
			}
		} 
		finally 
		{
			// Runs even when a child's loadFromXML throws, so the node set and the map are
			// released on both paths.
			Object[] tmpref_Nodes =  new Object[1];
			tmpref_Nodes[0] = Nodes;
			SBUtils.freeAndNil(tmpref_Nodes);
			Nodes = (TElXMLNodeSet)tmpref_Nodes[0];
			
			Object[] tmpref_NSMap =  new Object[1];
			tmpref_NSMap[0] = NSMap;
			SBUtils.freeAndNil(tmpref_NSMap);
			NSMap = (TElXMLNamespaceMap)tmpref_NSMap[0];
		}
		// The count of loaded AttributeService children is the only validity check. The remaining
		// four lists are read only when it is at least one, and otherwise an error is thrown.
		if (FAttributeServices.getCount() >= 1) 
		{
			NSMap = new TElXMLNamespaceMap();
			try 
			{
				NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
				Nodes = Element.selectNodes("md:AssertionIDRequestService", NSMap);
				if (Nodes != null)
				{
					for(int i2 = 0, stop2_ = Nodes.getCount() - 1; i2 <= stop2_; i2++)
					{
						SAMLElem = new TElSAMLAssertionIDRequestServiceElement();
						SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i2));
						FAssertionIDRequestServices.add(SAMLElem);
					}
				}
			} 
			finally 
			{
				
				Object[] tmpref_Nodes2 =  new Object[1];
				tmpref_Nodes2[0] = Nodes;
				SBUtils.freeAndNil(tmpref_Nodes2);
				Nodes = (TElXMLNodeSet)tmpref_Nodes2[0];
				
				Object[] tmpref_NSMap2 =  new Object[1];
				tmpref_NSMap2[0] = NSMap;
				SBUtils.freeAndNil(tmpref_NSMap2);
				NSMap = (TElXMLNamespaceMap)tmpref_NSMap2[0];
			}
			// A fresh map is needed because the previous one was released in the finally block
			// above.
			NSMap = new TElXMLNamespaceMap();
			try 
			{
				NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
				Nodes = Element.selectNodes("md:NameIDFormat", NSMap);
				if (Nodes != null)
				{
					for(int i3 = 0, stop3_ = Nodes.getCount() - 1; i3 <= stop3_; i3++)
					{
						// Only the text content is kept, so any attributes on NameIDFormat are not
						// stored.
						FNameIDFormats.add(((TElXMLDOMElement)Nodes.getNode(i3)).getTextContent());
					}
				}
			} 
			finally 
			{
				
				Object[] tmpref_Nodes3 =  new Object[1];
				tmpref_Nodes3[0] = Nodes;
				SBUtils.freeAndNil(tmpref_Nodes3);
				Nodes = (TElXMLNodeSet)tmpref_Nodes3[0];
				
				Object[] tmpref_NSMap3 =  new Object[1];
				tmpref_NSMap3[0] = NSMap;
				SBUtils.freeAndNil(tmpref_NSMap3);
				NSMap = (TElXMLNamespaceMap)tmpref_NSMap3[0];
			}
			NSMap = new TElXMLNamespaceMap();
			try 
			{
				NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
				Nodes = Element.selectNodes("md:AttributeProfile", NSMap);
				if (Nodes != null)
				{
					for(int i4 = 0, stop4_ = Nodes.getCount() - 1; i4 <= stop4_; i4++)
					{
						FAttributeProfiles.add(((TElXMLDOMElement)Nodes.getNode(i4)).getTextContent());
					}
				}
			} 
			finally 
			{
				
				Object[] tmpref_Nodes4 =  new Object[1];
				tmpref_Nodes4[0] = Nodes;
				SBUtils.freeAndNil(tmpref_Nodes4);
				Nodes = (TElXMLNodeSet)tmpref_Nodes4[0];
				
				Object[] tmpref_NSMap4 =  new Object[1];
				tmpref_NSMap4[0] = NSMap;
				SBUtils.freeAndNil(tmpref_NSMap4);
				NSMap = (TElXMLNamespaceMap)tmpref_NSMap4[0];
			}
			// Attribute children live in the assertion namespace, not the metadata one, which is
			// why this map binds the "saml" prefix instead.
			NSMap = new TElXMLNamespaceMap();
			try 
			{
				NSMap.addNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
				Nodes = Element.selectNodes("saml:Attribute", NSMap);
				if (Nodes != null)
				{
					for(int i5 = 0, stop5_ = Nodes.getCount() - 1; i5 <= stop5_; i5++)
					{
						SAMLElem = new TElSAMLAttributeElement();
						SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i5));
						FAttributes.add(SAMLElem);
					}
				}
			} 
			finally 
			{
				
				Object[] tmpref_Nodes5 =  new Object[1];
				tmpref_Nodes5[0] = Nodes;
				SBUtils.freeAndNil(tmpref_Nodes5);
				Nodes = (TElXMLNodeSet)tmpref_Nodes5[0];
				
				Object[] tmpref_NSMap5 =  new Object[1];
				tmpref_NSMap5[0] = NSMap;
				SBUtils.freeAndNil(tmpref_NSMap5);
				NSMap = (TElXMLNamespaceMap)tmpref_NSMap5[0];
			}
		}
		else 
		{
			// Reached when no AttributeService was found. Anything the superclass loaded stays in
			// place.
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
	{
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement result = null;
		// The superclass creates the root element, and this method only appends children to it.
		result = super.saveToXML(Document, Formatter);
		// The check mirrors loadFromXML. An object with an empty FAttributeServices cannot be
		// saved, even when the other lists hold data.
		if (FAttributeServices.getCount() >= 1) 
		{
			for(int i = 0, stop_ = FAttributeServices.getCount() - 1; i <= stop_; i++)
			{
				// Each child builds its own element in the same Document, which is then attached
				// under the root.
				Elem = ((TElSAMLElement)FAttributeServices.getItem(i)).saveToXML(Document);
				result.appendChild(Elem);
			}
			for(int i6 = 0, stop6_ = FAssertionIDRequestServices.getCount() - 1; i6 <= stop6_; i6++)
			{
				Elem = ((TElSAMLElement)FAssertionIDRequestServices.getItem(i6)).saveToXML(Document);
				result.appendChild(Elem);
			}
			for(int i7 = 0, stop7_ = FNameIDFormats.getCount() - 1; i7 <= stop7_; i7++)
			{
				// The string lists have no element objects, so a metadata-namespace element is
				// created for each entry with the string as its text.
				Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "NameIDFormat");
				Elem.setTextContent(FNameIDFormats.getString(i7));
				result.appendChild(Elem);
			}
			for(int i8 = 0, stop8_ = FAttributeProfiles.getCount() - 1; i8 <= stop8_; i8++)
			{
				Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "AttributeProfile");
				Elem.setTextContent(FAttributeProfiles.getString(i8));
				result.appendChild(Elem);
			}
			for(int i9 = 0, stop9_ = FAttributes.getCount() - 1; i9 <= stop9_; i9++)
			{
				Elem = ((TElSAMLElement)FAttributes.getItem(i9)).saveToXML(Document);
				result.appendChild(Elem);
			}
		}
		else 
		{
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		
		return result;
	}

	/**
	 * Each getter returns the live list rather than a copy. Items added here are written by
	 * saveToXML and freed by clear or Destroy.
	 */
	public ArrayList getAttributeServices()
	{
		ArrayList result = null;
			result = FAttributeServices;
		return result;
	}

	public ArrayList getAssertionIDRequestServices()
	{
		ArrayList result = null;
			result = FAssertionIDRequestServices;
		return result;
	}

	public TElStringList getNameIDFormats()
	{
		TElStringList result = null;
			result = FNameIDFormats;
		return result;
	}

	public TElStringList getAttributeProfiles()
	{
		TElStringList result = null;
			result = FAttributeProfiles;
		return result;
	}

	public ArrayList getAttributes()
	{
		ArrayList result = null;
			result = FAttributes;
		return result;
	}

}
