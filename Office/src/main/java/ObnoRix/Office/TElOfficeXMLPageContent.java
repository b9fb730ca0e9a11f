/*
 * Represents a PageContent element in the namespace checked through SBOfficeXMLCore.oxpsNamespace.
 * It holds a source string, a width, a height and a list of link-target names. loadFromXML clears
 * the object, reads Source, Width and Height from attributes, and then collects the Name attribute
 * of each LinkTarget element under a PageContent.LinkTargets child. Each name passes through
 * addLinkTarget, so the list keeps unique, non-empty names in first-seen order.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeXMLPageContent extends TElXMLCustomElement
{
	/**
	 * Link-target names added through addLinkTarget, without empties or duplicates.
	 */
	TElStringList
		 FLinkTargets;
	int
		 FHeight,FWidth;
	String
		 FSource;
	
	/**
	 * The index goes straight to the string list, with no range check here.
	 */
	public final String getLinkTarget(int Index)
	{
		String result = "";
		result = FLinkTargets.getString(Index);
		return result;
	}
	
	public final int getLinkTargetCount()
	{
		int result = 0;
		result = FLinkTargets.getCount();
		return result;
	}
	
	public String getSource()
	{
		String result = "";
		result = FSource;
		return result;
	}
	
	public void setSource(String value)
	{
		FSource = value;
	}
	
	public int getWidth()
	{
		int result = 0;
		result = FWidth;
		return result;
	}
	
	public void setWidth(int value)
	{
		FWidth = value;
	}
	
	public int getHeight()
	{
		int result = 0;
		result = FHeight;
		return result;
	}
	
	public void setHeight(int value)
	{
		FHeight = value;
	}
	
	public TElOfficeXMLPageContent()
	{
		super();
		FLinkTargets = new TElStringList();
		FSource = SBXMLDefs.EmptyXMLString;
		FWidth = 0;
		FHeight = 0;
	}
	
	public void Destroy()
	{
		Object[] linkTargetsRef = new Object[1];
		linkTargetsRef[0] = FLinkTargets;
		SBUtils.freeAndNil(linkTargetsRef);
		FLinkTargets = (TElStringList)linkTargetsRef[0];
		String[] sourceRef = new String[1];
		system.fpc_initialize_array_unicodestring(sourceRef,0);
		String[] sourceHolder = sourceRef;
		sourceHolder[0] = FSource;
		SBUtils.releaseString(sourceHolder);
		FSource = sourceHolder[0];
		super.Destroy();
	}
	
	/**
	 * Returns the index of the name in the list. For example, adding "a" gives 0, "b" gives 1, and
	 * "a" again returns 0 without adding. A null or empty name returns -1.
	 */
	public final int addLinkTarget(String Name)
	{
		String target = "";
		int result = 0;
		target = Name;
		int length = 0;
		if(target == null)
			length = 0;
		else
			length = target.length();
		if(length > 0)
		{
			result = FLinkTargets.indexOf(target);
			if(result < 0)
				result = FLinkTargets.add(target);
			// Only the local variable target is released through the holder. The list entry added
			// above is not touched by this step.
			String[] targetRef = new String[1];
			system.fpc_initialize_array_unicodestring(targetRef,0);
			String[] targetHolder = targetRef;
			targetHolder[0] = target;
			SBUtils.releaseString(targetHolder);
			target = targetHolder[0];
		}
		else
			result = -1;
		return result;
	}
	
	public final void deleteLinkTarget(int Index)
	{
		FLinkTargets.removeAt(Index);
	}
	
	public void clear()
	{
		super.clear();
		FLinkTargets.clear();
		FSource = SBXMLDefs.EmptyXMLString;
		FWidth = 0;
		FHeight = 0;
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode node = null;
		TElXMLDOMElement linkTargetsElement = null;
		// Clearing first empties the link targets, so reloading does not merge them with the
		// previous ones.
		clear();
		if(Element != null)
		{
			// The namespace is checked with oxpsNamespace.isEqual, not with the direct string
			// comparison used for the local name.
			if(!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(),"PageContent") != 0) || !SBOfficeXMLCore.oxpsNamespace.isEqual(((TElXMLDOMNode)Element).getNamespaceURI()))
				throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT,"Invalid XML element");
			super.FXMLElement = Element;
			FSource = Element.getAttribStrings("Source");
			// Missing or non-numeric Width and Height become 0 through strToIntDef.
			FWidth = SBStrUtils.strToIntDef(Element.getAttribStrings("Width"),0);
			FHeight = SBStrUtils.strToIntDef(Element.getAttribStrings("Height"),0);
			// The child is looked up in the element's own namespace. If it is absent, the list is
			// left empty without any error.
			linkTargetsElement = SBXMLUtils.findChildElement(Element,"PageContent.LinkTargets",((TElXMLDOMNode)Element).getNamespaceURI(),"");
			if(linkTargetsElement != null)
			{
				// Only element children named LinkTarget in the same namespace count. Their Name
				// values go through addLinkTarget, so empty names are dropped and repeated names
				// are merged.
				for(node = ((TElXMLDOMNode)linkTargetsElement).getFirstChild(); node != null; node = node.getNextSibling()) 
				{
					// node type 1 is an element node
					if((node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(node.getLocalName(),"LinkTarget") == 0) && SBOfficeXMLCore.oxpsNamespace.isEqual(node.getNamespaceURI()))
						addLinkTarget(((TElXMLDOMElement)node).getAttribStrings("Name"));
				}
			}
			return;
		}
		else
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER,"No XML element available");
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NOT_IMPLEMENTED,"Not implemented");
	}
	
}
