/*
 * Parses a CardDAV address-book REPORT body into query settings and exposes them to the server.
 * loadFromXML first lets the base class read the request. Then, only for an addressbook-query
 * report, it reads the optional result limit, the anyof/allof test and the list of prop-filter
 * elements. Finally it reads which address-data properties the client asked for. The parsed
 * filters and names live in lists this object owns; Destroy frees each filter and then both lists,
 * so callers of getFilters and getNames must not free what they get back.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.DAVCommon.TElCardDavPropFilter;
import ObnoRix.DAVCommon.TSBWebDAVFilterTest;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElWebDAVAddressBookRequest extends TElWebDAVExtendedRequest 
{
	/**
	 * Decides how the filters combine; it stays wdftAnyOf unless the filter element's test
	 * attribute says allof.
	 */
	TSBWebDAVFilterTest FTest;
	/**
	 * Holds TElCardDavPropFilter objects owned by this request and freed one by one in Destroy.
	 */
	ArrayList FFilters;
	/**
	 * -1 means no nresults limit was parsed; loadFromXML overwrites it only when a limit element
	 * with an nresults child is found.
	 */
	int FLimit;
	/**
	 * Holds the name attribute values of the CardDAV prop elements under address-data; it stays
	 * empty when address-data asks for allprop.
	 */
	TElStringList FNames;
	
	/** 
	 * Creates an instance of a WebDAV address book request
	 * 
	 */
	public TElWebDAVAddressBookRequest()
	{
		super();
		FTest = TSBWebDAVFilterTest.wdftAnyOf;
		FFilters = new ArrayList();
		FLimit = -1;
		FNames = new TElStringList();
		FEvaluationResult = false;
	}
	
	@Override
	public void Destroy()
	{
		// Every filter is freed before the list itself. With an empty list tempVar is -1 and the
		// loop is skipped. I1 starts at -1 so the first increment visits index 0.
		int tempVar = FFilters.getCount() - 1;
		int I1 = 0;
		if (tempVar >= I1)
		{
			I1--;
			do
			{
				I1++;
				TElCardDavPropFilter tempVar2 = (TElCardDavPropFilter)(Object)FFilters.getItem(I1);
				tempVar2.Free();
			}
			while (!(tempVar == I1));
		}
		// freeAndNil takes a one-element array so it can clear the reference, and the cleared
		// value is copied back into the field.
		Object tempVar3 [] = {FFilters};
		SBUtils.freeAndNil(tempVar3);
		FFilters = (ArrayList)tempVar3[0];
		Object tempVar4 [] = {FNames};
		SBUtils.freeAndNil(tempVar4);
		FNames = (TElStringList)tempVar4[0];
		super.Destroy();
	}
	
	/** 
	 * Loads the custom properties from an XML DOM element
	 * 
	 * @param Element Element DOM element
	 * @return boolean
	 */
	@Override
	public boolean loadFromXML(TElXMLDOMElement Element)
	{
		boolean result = false;
		TElXMLDOMElement Prop = null;
		TElXMLDOMElement Filter = null;
		TElXMLDOMElement Limit = null;
		TElXMLDOMElement Sub = null;
		TElXMLDOMAttr Attr = null;
		TElXMLNamespaceMap NSMap = null;
		TElXMLNodeSet Nodes = null;
		TElCardDavPropFilter PropFilter = null;
		boolean Bx1 = false;
		// The base class parses the common parts, including FReportName, which the branch below
		// depends on.
		result = super.loadFromXML(Element);
		if (!result)
			return result;
		// Filter parsing applies only to addressbook-query; other reports go straight to the
		// property selection below.
		if (SBStrUtils.stringEquals(FReportName, "addressbook-query"))
		{
			Limit = SBXMLUtils.findElementByName(Element, "limit", "urn:ietf:params:xml:ns:carddav");
			Filter = SBXMLUtils.findElementByName(Element, "filter", "urn:ietf:params:xml:ns:carddav");
			if (Filter == null)
				return result;
			if (Limit != null)
			{
				Sub = SBXMLUtils.findElementByName(Limit, "nresults", "urn:ietf:params:xml:ns:carddav");
				if (Sub == null)
					return result;
				// The nresults text is converted to an integer, so a text of 10 gives FLimit = 10.
				FLimit = SBStrUtils.strToInt(Sub.getTextContent());
			}
			// A missing test attribute keeps the current FTest. Any value other than anyof or
			// allof stops parsing before any filter is read.
			Attr = Filter.getAttributeNode("test");
			if (Attr != null)
			{
				if (SBStrUtils.stringEquals(Attr.getValue(), "anyof"))
					this.FTest = TSBWebDAVFilterTest.wdftAnyOf;
				else
				{
					if (SBStrUtils.stringEquals(Attr.getValue(), "allof"))
						FTest = TSBWebDAVFilterTest.wdftAllOf;
					else
						return result;
				}
			}
			// Binding the C prefix to the CardDAV namespace makes the C:prop-filter selector match
			// only prop-filter elements in that namespace.
			NSMap = new TElXMLNamespaceMap();
			try
			{
				NSMap.addNamespace("C", "urn:ietf:params:xml:ns:carddav");
				Nodes = ((TElXMLDOMNode)Filter).selectNodes("C:prop-filter", NSMap);
				if (Nodes != null)
				{
					int tempVar2 = Nodes.getCount() - 1;
					int I1 = 0;
					if (tempVar2 >= I1)
					{
						I1--;
						do
						{
							I1++;
							PropFilter = new TElCardDavPropFilter(null);
							// A prop-filter that fails to load is freed and not added, but filters
							// added before it stay in FFilters. Bx1 carries the stop past the
							// finally block so the node set and map are still freed.
							if (!PropFilter.loadFromXML((TElXMLDOMElement)Nodes.getNode(I1)))
							{
								PropFilter.Free();
								Bx1 = true;
								break;
							}
							FFilters.add(PropFilter);
						}
						while (!(tempVar2 == I1));
					}
				}
			}
			finally
			{
				Object tempVar3 [] = {Nodes};
				SBUtils.freeAndNil(tempVar3);
				Nodes = (TElXMLNodeSet)tempVar3[0];
				Object tempVar4 [] = {NSMap};
				SBUtils.freeAndNil(tempVar4);
				NSMap = (TElXMLNamespaceMap)tempVar4[0];
			}
			if (Bx1)
				return result;
		}
		// A DAV allprop element skips the address-data section entirely and leaves FAllProp and
		// FNames unchanged.
		Prop = SBXMLUtils.findElementByName(Element, "allprop", "DAV:");
		if (Prop == null)
		{
			Prop = SBXMLUtils.findElementByName(Element, "prop", "DAV:");
			if (Prop == null)
			{
				Prop = SBXMLUtils.findElementByName(Element, "propname", "DAV:");
				if (Prop == null)
					return result;
			}
			// Without an address-data child, the FAllProp value set earlier is left as it is.
			Prop = SBXMLUtils.findElementByName(Prop, "address-data", "urn:ietf:params:xml:ns:carddav");
			if (Prop != null)
			{
				if (SBXMLUtils.findElementByName(Prop, "allprop", "urn:ietf:params:xml:ns:carddav") == null)
					this.FAllProp = false;
				else
					this.FAllProp = true;
				// Each CardDAV prop element must carry a name attribute. The first one without it
				// stops the scan, and the names collected before it remain in FNames.
				if (!FAllProp)
				{
					NSMap = new TElXMLNamespaceMap();
					try
					{
						NSMap.addNamespace("C", "urn:ietf:params:xml:ns:carddav");
						Nodes = ((TElXMLDOMNode)Prop).selectNodes("C:prop", NSMap);
						if (Nodes != null)
						{
							int tempVar5 = Nodes.getCount() - 1;
							int I2 = 0;
							if (tempVar5 >= I2)
							{
								I2--;
								do
								{
									I2++;
									Attr = ((TElXMLDOMElement)Nodes.getNode(I2)).getAttributeNode("name");
									if (Attr == null)
									{
										Bx1 = true;
										break;
									}
									FNames.add(Attr.getValue());
								}
								while (!(tempVar5 == I2));
							}
						}
					}
					finally
					{
						Object tempVar6 [] = {Nodes};
						SBUtils.freeAndNil(tempVar6);
						Nodes = (TElXMLNodeSet)tempVar6[0];
						Object tempVar7 [] = {NSMap};
						SBUtils.freeAndNil(tempVar7);
						NSMap = (TElXMLNamespaceMap)tempVar7[0];
					}
					if (Bx1)
						return result;
				}
			}
		}
		result = true;
		return result;
	}
	
	/** 
	 * Specifies the filter test
	 * 
	 */
	public TSBWebDAVFilterTest getTest()
	{
		TSBWebDAVFilterTest result = TSBWebDAVFilterTest.wdftAnyOf;
		result = FTest;
		return result;
	}
	public void setTest(TSBWebDAVFilterTest Value)
	{
		FTest = Value;
	}
	
	/** 
	 * Specifies the filters
	 * 
	 */
	public ArrayList getFilters()
	{
		ArrayList result = null;
		// Returns the owned list itself; its entries are freed in Destroy.
		result = FFilters;
		return result;
	}
	
	/** 
	 * Specifies the limit
	 * 
	 */
	public int getLimit()
	{
		int result = 0;
		// Returns -1 when no limit was parsed.
		result = FLimit;
		return result;
	}
	public void setLimit(int Value)
	{
		FLimit = Value;
	}
	
	/** 
	 * Specifies the property names
	 * 
	 */
	public TElStringList getNames()
	{
		TElStringList result = null;
		result = FNames;
		return result;
	}
}
