/*
 * Models a SAML 2.0 AttributeQuery: the subject-query content handled by the parent type plus a
 * list of requested Attribute elements. loadFromXML lets the parent read the element first, then
 * builds one TElSAMLAttributeElement per saml:Attribute child. saveToXML has the parent build the
 * element and appends each attribute after the parent's content. The constructor creates the list,
 * and cleanup, run by both clear and Destroy, empties it.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElSAMLAttributeQueryElement extends TElSAMLSubjectQueryAbstractType
{
	protected ArrayList FAttributes;
	
	private void cleanup()
	{
		SBXMLSAMLCore.freeList(FAttributes);
	}
	
	protected final TElSAMLAttributeElement getAttribute(int Index)
	{
		TElSAMLAttributeElement result = null;
		if ((Index < 0) || (FAttributes.getCount() <= Index))
			result = null;
		else
			result = (TElSAMLAttributeElement)(FAttributes.getItem(Index));
		return result;
	}
	
	public final int getAttributeCount()
	{
		int result = 0;
		result = FAttributes.getCount();
		return result;
	}
	
	public TElSAMLAttributeQueryElement()
	{
		super();
		FAttributes = new ArrayList();
		FElementName = "AttributeQuery";
	}
	
	public void Destroy()
	{
		cleanup();
		{
			Object[] stempVar1 = new Object[] {FAttributes};
			SBUtils.freeAndNil(stempVar1);
			FAttributes = (ArrayList)(stempVar1[0]);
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
		TElXMLNamespaceMap NSMap = null;
		TElXMLNodeSet Nodes = null;
		TElSAMLAttributeElement Elem = null;
		int I = 0;
		super.loadFromXML(Element);
		NSMap = new TElXMLNamespaceMap();
		try
		{
			NSMap.addNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
			// Only direct Attribute children in the assertion namespace are picked up; each is
			// parsed by TElSAMLAttributeElement.loadFromXML, which throws if one lacks a Name.
			Nodes = Element.selectNodes("saml:Attribute", NSMap);
			if (Nodes != null)
			{
				for (I = 0;I < Nodes.getCount(); I ++)
				{
					Elem = new TElSAMLAttributeElement();
					Elem.loadFromXML((TElXMLDOMElement)Nodes.getNode(I));
					FAttributes.add(Elem);
				}
			}
		}
		finally
		{
			{
				// The node set and namespace map are released even if an attribute fails to parse.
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
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		int I = 0;
		result = super.saveToXML(Document, Formatter);
		// Attribute elements are appended after whatever the parent wrote, in list order.
		for (I = 0;I <= (FAttributes.getCount() - 1); I ++)
		{
			Elem = ((TElSAMLAttributeElement)FAttributes.getItem(I)).saveToXML(Document, Formatter);
			result.appendChild(Elem);
		}
		return result;
	}
	
	/**
	 * Adds an empty attribute and returns the list's add result; fill it in through getAttributes.
	 */
	public final int addAttribute()
	{
		int result = 0;
		result = FAttributes.add(new TElSAMLAttributeElement());
		return result;
	}
	
	/**
	 * Out-of-range indexes are ignored; the entry is only removed from the list, not passed to
	 * freeAndNil.
	 */
	public final void removeAttribute(int Index)
	{
		if ((Index >= 0) && (FAttributes.getCount() > Index))
		{
			FAttributes.removeAt(Index);
		}
	}
	
	public final TElSAMLAttributeElement getAttributes(int index)
	{
		TElSAMLAttributeElement result = null;
		result = getAttribute(index);
		return result;
	}
}
