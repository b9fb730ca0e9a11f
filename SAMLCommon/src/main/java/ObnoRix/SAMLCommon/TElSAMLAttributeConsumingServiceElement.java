/*
 * Models an AttributeConsumingService from SAML 2.0 metadata: an integer index, an optional
 * isDefault flag, and three lists of child elements. loadFromXML checks the element name, requires
 * an index attribute, then loads ServiceName children. It reads ServiceDescription and
 * RequestedAttribute children only when at least one ServiceName exists. saveToXML writes the same
 * structure back and applies the same ServiceName rule. clear empties the lists and the flags
 * through cleanup, and Destroy also releases the list objects.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public class TElSAMLAttributeConsumingServiceElement extends TElSAMLElement 
{
	/**
	 * Written as the required "index" attribute. cleanup leaves it unchanged, so clear keeps the
	 * current index until a load overwrites it.
	 */
	protected int FIndex;
	protected boolean FIsDefault;
	/**
	 * Records whether isDefault should be written at all, so a loaded element without the
	 * attribute is saved without it.
	 */
	protected boolean FUseIsDefault;
	protected ArrayList FServiceNames;
	protected ArrayList FServiceDescriptions;
	protected ArrayList FRequestedAttributes;

	/**
	 * FIndex is not reset here.
	 */
	private final void cleanup()
	{
		FIsDefault = false;
		FUseIsDefault = false;
		SBXMLSAMLCore.freeList(FServiceNames);
		SBXMLSAMLCore.freeList(FServiceDescriptions);
		SBXMLSAMLCore.freeList(FRequestedAttributes);
	}

	public TElSAMLAttributeConsumingServiceElement()
	{
		super();
		// The generated starting index means a new, never-loaded object still has an index to
		// write.
		FIndex = SBRandom.sbRndGenerate(65536);
		FIsDefault = false;
		FUseIsDefault = false;
		FServiceNames = new ArrayList();
		FServiceDescriptions = new ArrayList();
		FRequestedAttributes = new ArrayList();
	}

	@Override
	public void Destroy() {
		// The lists are emptied before each container is released through a one-element array that
		// freeAndNil can update.
		cleanup();
		
		Object[] tmpref_FServiceNames =  new Object[1];
		tmpref_FServiceNames[0] = FServiceNames;
		SBUtils.freeAndNil(tmpref_FServiceNames);
		FServiceNames = (ArrayList)tmpref_FServiceNames[0];
		
		Object[] tmpref_FServiceDescriptions =  new Object[1];
		tmpref_FServiceDescriptions[0] = FServiceDescriptions;
		SBUtils.freeAndNil(tmpref_FServiceDescriptions);
		FServiceDescriptions = (ArrayList)tmpref_FServiceDescriptions[0];
		
		Object[] tmpref_FRequestedAttributes =  new Object[1];
		tmpref_FRequestedAttributes[0] = FRequestedAttributes;
		SBUtils.freeAndNil(tmpref_FRequestedAttributes);
		FRequestedAttributes = (ArrayList)tmpref_FRequestedAttributes[0];
		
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
		TElXMLDOMNode Attr = null;
		TElXMLNodeSet Nodes = null;
		TElSAMLElement SAMLElem = null;
		TElXMLNamespaceMap NSMap;
		if (Element != null) 
		{
			// Any other local name is rejected before clear runs, so a rejected element leaves the
			// existing contents intact.
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AttributeConsumingService") != 0) 
			{
				throw new EElSAMLError(725009, "Invalid XML element.");
			}
			clear();
			FXMLElement = Element;
			// The index attribute is required. Its text is converted with strToInt and replaces
			// whatever index was there before.
			Attr = Element.getAttributes().getNamedItem("index");
			if (Attr != null)
			{
				FIndex = SBStrUtils.strToInt(((TElXMLDOMAttr)Attr).getValue());
			}
			else 
			{
				throw new EElSAMLError(725009, "Invalid XML element.");
			}
			// isDefault is optional. When present, both the value and the flag that makes
			// saveToXML write it back are set.
			Attr = Element.getAttributes().getNamedItem("isDefault");
			if (Attr != null)
			{
				FIsDefault = SBXMLSAMLCore.xmlStrToBool(((TElXMLDOMAttr)Attr).getValue());
				FUseIsDefault = true;
			}
			// A new namespace map is built for each query, because the finally block releases it
			// along with the node set.
			NSMap = new TElXMLNamespaceMap();
			try 
			{
				NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
				Nodes = Element.selectNodes("md:ServiceName", NSMap);
				if (Nodes != null)
				{
					// With an empty node set, stop_ is -1 and the loop body never runs.
					for(int i = 0, stop_ = Nodes.getCount() - 1; i <= stop_; i++)
					{
						SAMLElem = new TElSAMLServiceNameElement();
						SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i));
						FServiceNames.add(SAMLElem);
					}
				}
			} 
			finally 
			{
				
				Object[] tmpref_Nodes =  new Object[1];
				tmpref_Nodes[0] = Nodes;
				SBUtils.freeAndNil(tmpref_Nodes);
				Nodes = (TElXMLNodeSet)tmpref_Nodes[0];
				
				Object[] tmpref_NSMap =  new Object[1];
				tmpref_NSMap[0] = NSMap;
				SBUtils.freeAndNil(tmpref_NSMap);
				NSMap = (TElXMLNamespaceMap)tmpref_NSMap[0];
			}
			// The ServiceName count gates the rest of the load, so zero names throw, after the
			// index and flags have already been set.
			if (FServiceNames.getCount() >= 1) 
			{
				NSMap = new TElXMLNamespaceMap();
				try 
				{
					NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
					Nodes = Element.selectNodes("md:ServiceDescription", NSMap);
					if (Nodes != null)
					{
						for(int i2 = 0, stop2_ = Nodes.getCount() - 1; i2 <= stop2_; i2++)
						{
							SAMLElem = new TElSAMLServiceDescriptionElement();
							SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i2));
							FServiceDescriptions.add(SAMLElem);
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
				NSMap = new TElXMLNamespaceMap();
				try 
				{
					NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
					Nodes = Element.selectNodes("md:RequestedAttribute", NSMap);
					if (Nodes != null)
					{
						for(int i3 = 0, stop3_ = Nodes.getCount() - 1; i3 <= stop3_; i3++)
						{
							SAMLElem = new TElSAMLRequestedAttributeElement();
							SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(i3));
							FRequestedAttributes.add(SAMLElem);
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
			}
			else 
			{
				// Thrown after clear, so the object is left holding the index and flags but no
				// child lists.
				throw new EElSAMLError(725009, "Invalid XML element.");
			}
		}
		else 
		{
			throw new EElSAMLError(725003, "No XML element available.");
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement result = null;
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "AttributeConsumingService");
		// The index is always written, whether it came from the XML, from setIndex or from the
		// constructor's generated value.
		result.setAttribute("index", SBStrUtils.intToStr(FIndex));
		// Without this flag, isDefault is omitted even when FIsDefault is true.
		if (FUseIsDefault) 
		{
			result.setAttribute("isDefault", SBXMLSAMLCore.boolToXMLStr(FIsDefault));
		}
		// Matches the load rule: saving with no ServiceName children throws instead of producing
		// an element.
		if (FServiceNames.getCount() >= 1) 
		{
			for(int i = 0, stop_ = FServiceNames.getCount() - 1; i <= stop_; i++)
			{
				// Children are appended in the order names, descriptions, requested attributes,
				// the same order loadFromXML reads them.
				Elem = ((TElSAMLElement)FServiceNames.getItem(i)).saveToXML(Document);
				result.appendChild(Elem);
			}
			for(int i2 = 0, stop2_ = FServiceDescriptions.getCount() - 1; i2 <= stop2_; i2++)
			{
				Elem = ((TElSAMLElement)FServiceDescriptions.getItem(i2)).saveToXML(Document);
				result.appendChild(Elem);
			}
			for(int i3 = 0, stop3_ = FRequestedAttributes.getCount() - 1; i3 <= stop3_; i3++)
			{
				Elem = ((TElSAMLElement)FRequestedAttributes.getItem(i3)).saveToXML(Document);
				result.appendChild(Elem);
			}
		}
		else 
		{
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		
		return result;
	}

	public int getIndex()
	{
		int result = 0;
			result = FIndex;
		return result;
	}

	public void setIndex(int Value)
	{
		FIndex = Value;
	}

	public boolean getIsDefault()
	{
		boolean result = false;
			result = FIsDefault;
		return result;
	}

	/**
	 * This setter alone does not cause isDefault to be written; setUseIsDefault(true) is also
	 * needed.
	 */
	public void setIsDefault(boolean Value)
	{
		FIsDefault = Value;
	}

	public boolean getUseIsDefault()
	{
		boolean result = false;
			result = FUseIsDefault;
		return result;
	}

	public void setUseIsDefault(boolean Value)
	{
		FUseIsDefault = Value;
	}

	/**
	 * These getters return the live lists, so callers add TElSAMLElement items directly, and those
	 * items are saved and later freed by this object.
	 */
	public ArrayList getServiceNames()
	{
		ArrayList result = null;
			result = FServiceNames;
		return result;
	}

	public ArrayList getServiceDescriptions()
	{
		ArrayList result = null;
			result = FServiceDescriptions;
		return result;
	}

	public ArrayList getRequestedAttributes()
	{
		ArrayList result = null;
			result = FRequestedAttributes;
		return result;
	}

}
