/*
 * Holds one filter XPath with its filter mode, its namespace map and the element it came from, and
 * can copy itself into a new item.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;

import org.freepascal.rtl.TObject;

/**
 * One XPath of an XPath Filter 2.0 transform: the expression, its filter (SBXMLTransform xfIntersect,
 * xfSubtract, xfUnion), the namespaces its element declares and the element itself.
 */
public class TElXMLXPathFilterItem extends TObject
{
	protected String FXPath = SBXMLDefs.EmptyXMLString;
	protected short FFilter = SBXMLTransform.xfUnion;
	protected TElXMLNamespaceMap FNamespaceMap = new TElXMLNamespaceMap();
	protected TElXMLDOMElement FXMLElement;

	@Override
	public void Destroy()
	{
		// Only the namespace map is owned and freed; the element reference is just dropped, never
		// freed here.
		FNamespaceMap.Free();
		FXMLElement = null;
		super.Destroy();
	}

	public final TElXMLXPathFilterItem clone_2()
	{
		// The copy gets its own namespace map, filled from this one, but shares the same element
		// as the original.
		TElXMLXPathFilterItem result = new TElXMLXPathFilterItem();
		result.FXPath = FXPath;
		result.FFilter = FFilter;
		result.FNamespaceMap.add(FNamespaceMap, true);
		result.FXMLElement = FXMLElement;
		return result;
	}

	public String getXPath()
	{
		return FXPath;
	}

	public void setXPath(String Value)
	{
		FXPath = Value;
	}

	public short getFilter()
	{
		return FFilter;
	}

	public void setFilter(short Value)
	{
		FFilter = Value;
	}

	public TElXMLNamespaceMap getNamespaceMap()
	{
		return FNamespaceMap;
	}

	public TElXMLDOMElement getXMLElement()
	{
		return FXMLElement;
	}

	public void setXMLElement(TElXMLDOMElement Value)
	{
		FXMLElement = Value;
	}
}
