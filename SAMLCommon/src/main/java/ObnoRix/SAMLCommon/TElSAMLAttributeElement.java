/*
 * Models a SAML 2.0 assertion Attribute: a Name, an optional NameFormat and FriendlyName, a list
 * of value objects and a list of XML attributes from other namespaces. loadFromXML resets the
 * object, reads these from a DOM element and builds one TElSAMLAttributeValue per AttributeValue
 * child. saveToXML writes them back as a new element in the assertion namespace. The constructor
 * creates both lists. cleanup empties them, and both clear and Destroy run it before the parent's
 * own teardown.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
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

public class TElSAMLAttributeElement extends TElSAMLAttributeType
{
	protected ArrayList FValues;
	protected String FName;
	protected String FNameFormat;
	protected String FFriendlyName;
	/**
	 * Holds deep clones of XML attributes from other namespaces, read on load or added by callers,
	 * and written out again by saveToXML.
	 */
	protected ArrayList FArbitraryAttributes;
	
	/**
	 * Empties both lists through SBXMLSAMLCore.freeList and releases the three strings. It leaves
	 * the list objects in place so the instance can be loaded again; Destroy frees the lists
	 * afterwards.
	 */
	private void cleanup()
	{
		SBXMLSAMLCore.freeList(FArbitraryAttributes);
		SBXMLSAMLCore.freeList(FValues);
		String[] tempVar = new String[] {FName};
		SBUtils.releaseString(tempVar);
		FName = tempVar[0];
		String[] tempVar2 = new String[] {FNameFormat};
		SBUtils.releaseString(tempVar2);
		FNameFormat = tempVar2[0];
		String[] tempVar3 = new String[] {FFriendlyName};
		SBUtils.releaseString(tempVar3);
		FFriendlyName = tempVar3[0];
	}
	
	/**
	 * Returns null rather than throwing for an index outside 0..count-1; for example, index 2 on a
	 * two-item list gives null.
	 */
	protected final TElXMLDOMAttr getArbitraryAttribute(int Index)
	{
		TElXMLDOMAttr result = null;
		if ((Index < 0) || (FArbitraryAttributes.getCount() <= Index))
			result = null;
		else
			result = (TElXMLDOMAttr)(FArbitraryAttributes.getItem(Index));
		return result;
	}
	
	public final int getArbitraryAttributeCount()
	{
		int result = 0;
		result = FArbitraryAttributes.getCount();
		return result;
	}
	
	protected final TElSAMLAttributeValue getValue(int Index)
	{
		TElSAMLAttributeValue result = null;
		if ((Index < 0) || (FValues.getCount() <= Index))
			result = null;
		else
			result = (TElSAMLAttributeValue)(FValues.getItem(Index));
		return result;
	}
	
	public final int getValueCount()
	{
		int result = 0;
		result = FValues.getCount();
		return result;
	}
	
	/**
	 * cleanup must run first, so the list contents are released before freeAndNil frees and nils
	 * the lists themselves.
	 */
	public void Destroy()
	{
		cleanup();
		{
			Object[] stempVar1 = new Object[] {FValues};
			SBUtils.freeAndNil(stempVar1);
			FValues = (ArrayList)(stempVar1[0]);
		}
		{
			Object[] stempVar2 = new Object[] {FArbitraryAttributes};
			SBUtils.freeAndNil(stempVar2);
			FArbitraryAttributes = (ArrayList)(stempVar2[0]);
		}
		super.Destroy();
	}
	
	public void clear()
	{
		cleanup();
		super.clear();
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node = null;
		TElXMLNamespaceMap NSMap = null;
		TElXMLNodeSet Nodes = null;
		TElSAMLAttributeValue Attr = null;
		int I = 0;
		if (Element != null)
		{
			// Only the local name is compared, so an Attribute element in any namespace is
			// accepted.
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Attribute") == 0)
			{
				// Clearing first means a second load replaces the earlier values instead of
				// appending to them.
				clear();
				FXMLElement = Element;
				Node = Element.getAttributes().getNamedItem("Name");
				// Name is required; failing here leaves the object cleared but with FXMLElement
				// already pointing at the element.
				if (Node == null)
					throw new EElSAMLError("Missing required attribute");
				FName = ((TElXMLDOMAttr)Node).getValue();
				Node = Element.getAttributes().getNamedItem("NameFormat");
				if (Node != null)
					FNameFormat = ((TElXMLDOMAttr)Node).getValue();
				{
					Node = Element.getAttributes().getNamedItem("FriendlyName");
					if (Node != null) {
						FFriendlyName = ((TElXMLDOMAttr)Node).getValue();					}
				}
				// attributes from namespaces other than the SAML assertion one are kept as arbitrary attributes;
				// attributes with no namespace (such as Name, NameFormat and FriendlyName) are skipped too
				for (I = 0;I <= (Element.getAttributes().getCount() - 1); I ++)
				{
					if ((system.fpc_unicodestr_compare_equal(Element.getAttributes().getItem(I).getNamespaceURI(), SBStrUtils.EmptyString) != 0) && (system.fpc_unicodestr_compare_equal(Element.getAttributes().getItem(I).getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") != 0))
					{
						// Deep clones are stored, so the list shares no nodes with the source
						// element.
						FArbitraryAttributes.add(Element.getAttributes().getItem(I).cloneNode(true));
					}
				}
				NSMap = new TElXMLNamespaceMap();
				try
				{
					NSMap.addNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
					// The relative path selects direct AttributeValue children in the assertion
					// namespace, each loaded into its own value object in document order.
					Nodes = Element.selectNodes("saml:AttributeValue", NSMap);
					if (Nodes != null)
					{
						for (I = 0;I < Nodes.getCount(); I ++)
						{
							Attr = new TElSAMLAttributeValue();
							Attr.loadFromXML((TElXMLDOMElement)Nodes.getNode(I));
							FValues.add(Attr);
						}
					}
				}
				finally
				{
					{
						// Both helpers are freed even if a value fails to load; values added
						// before the failure stay in FValues.
						Object[] stempVar1 = new Object[] {Nodes};
						SBUtils.freeAndNil(stempVar1);
						Nodes = (TElXMLNodeSet)(stempVar1[0]);
					}
					{
						Object[] stempVar2 = new Object[] {NSMap};
						SBUtils.freeAndNil(stempVar2);
						NSMap = (TElXMLNamespaceMap)(stempVar2[0]);
					}
				}
			}
			else
			{
				throw new EElSAMLError(725009, "Invalid XML element.");
			}
		}
		else
		{
			throw new EElSAMLError(725003, "No XML element available.");
		}
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMAttr Attr = null;
		TElXMLDOMElement Elem = null;
		int I = 0;
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "Attribute");
		// Name is written even when empty, while NameFormat and FriendlyName are written only when
		// non-empty.
		result.setAttribute("Name", FName);
		if (system.fpc_unicodestr_compare_equal(FNameFormat, SBStrUtils.EmptyString) != 0) {
			result.setAttribute("NameFormat", FNameFormat);
		}
		if (system.fpc_unicodestr_compare_equal(FFriendlyName, SBStrUtils.EmptyString) != 0) {
			result.setAttribute("FriendlyName", FFriendlyName);
		}
		for (I = 0;I <= (FArbitraryAttributes.getCount() - 1); I ++)
		{
			Attr = (TElXMLDOMAttr)FArbitraryAttributes.getItem(I);
			// Attributes added through addArbitraryAttribute are not filtered when added, so any
			// in the assertion namespace are skipped here.
			if (system.fpc_unicodestr_compare_equal(Attr.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") != 0)
			{
				result.setAttributeNS(Attr.getNamespaceURI(), Attr.getNodeName(), Attr.getNodeValue());
			}
		}
		// Each value serialises itself through its own saveToXML and is appended in list order.
		for (I = 0;I <= (FValues.getCount() - 1); I ++)
		{
			Elem = ((TElSAMLAttributeValue)FValues.getItem(I)).saveToXML(Document, Formatter);
			result.appendChild(Elem);
		}
		return result;
	}
	
	/**
	 * Stores the attribute object as given, without cloning, and returns the list's add result.
	 */
	public final int addArbitraryAttribute(TElXMLDOMAttr Attr)
	{
		int result = 0;
		result = FArbitraryAttributes.add(Attr);
		return result;
	}
	
	/**
	 * Out-of-range indexes are ignored silently.
	 */
	public final void removeArbitraryAttribute(int Index)
	{
		if ((Index >= 0) && (FArbitraryAttributes.getCount() > Index))
		{
			FArbitraryAttributes.removeAt(Index);
		}
	}
	
	/**
	 * Appends an empty value object for the caller to fill through getValues.
	 */
	public final int addValue()
	{
		int result = 0;
		result = FValues.add(new TElSAMLAttributeValue());
		return result;
	}
	
	public final void removeValue(int Index)
	{
		if ((Index >= 0) && (FValues.getCount() > Index))
		{
			FValues.removeAt(Index);
		}
	}
	
	public String getName()
	{
		String result = "";
		result = FName;
		return result;
	}
	
	public void setName(String value)
	{
		FName = value;
	}
	
	public String getNameFormat()
	{
		String result = "";
		result = FNameFormat;
		return result;
	}
	
	public void setNameFormat(String value)
	{
		FNameFormat = value;
	}
	
	public String getFriendlyName()
	{
		String result = "";
		result = FFriendlyName;
		return result;
	}
	
	public void setFriendlyName(String value)
	{
		FFriendlyName = value;
	}
	
	/**
	 * Delegates to getValue, so an out-of-range index returns null.
	 */
	public final TElSAMLAttributeValue getValues(int index)
	{
		TElSAMLAttributeValue result = null;
		result = getValue(index);
		return result;
	}
	
	public final TElXMLDOMAttr getArbitraryAttributes(int index)
	{
		TElXMLDOMAttr result = null;
		result = getArbitraryAttribute(index);
		return result;
	}
	
	public TElSAMLAttributeElement()
	{
		super();
		FValues = new ArrayList();
		FArbitraryAttributes = new ArrayList();
	}
}
