/*
 * Parses a CardDAV addressbook-query REPORT body on top of the inherited report parsing. It keeps
 * the filter test mode, an optional result limit, the prop-filters and the requested property
 * names. loadFromXML fills these fields, and the getters then expose them, handing out the owned
 * lists themselves. Destroy frees every parsed prop-filter before the lists, so callers must not
 * free items taken from getFilters.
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
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElWebDAVAddressBookRequest extends TElWebDAVExtendedRequest
{
	/**
	 * Combination mode for FFilters; stays wdftAnyOf unless the filter element carries
	 * test="allof".
	 */
	TSBWebDAVFilterTest FTest;
	ArrayList FFilters;
	/**
	 * Value of the nresults element, or -1 when the request carried no limit.
	 */
	int FLimit;
	TElStringList FNames;
	
	public TElWebDAVAddressBookRequest()
	{
		FTest = TSBWebDAVFilterTest.wdftAnyOf;
		FFilters = new ArrayList();
		FLimit = -1;
		FNames = new TElStringList();
		FEvaluationResult = false;
	}
	
	@Override
	public void Destroy()
	{
		int i;
	
		// Each prop-filter is owned by this request, so it is freed here before the list that
		// holds it.
		for (i = 0; i <= FFilters.getCount() - 1; i++)
		{
			((TElCardDavPropFilter)FFilters.getItem(i)).Free();
		}
		// freeAndNil frees the object and clears the reference held in the array slot
		Object[] FiltersRef = new Object[] { FFilters };
		SBUtils.freeAndNil(FiltersRef);
		FFilters = (ArrayList)FiltersRef[0];
		Object[] NamesRef = new Object[] { FNames };
		SBUtils.freeAndNil(NamesRef);
		FNames = (TElStringList)NamesRef[0];
		super.Destroy();
	}
	
	@Override
	public boolean loadFromXML(TElXMLDOMElement Element) 
	{
		boolean result = false;

		TElXMLDOMElement Prop = null, AddrData = null, Filter = null, Limit = null, Sub = null;
		TElXMLDOMAttr Attr = null;
		TElXMLNamespaceMap NSMap = null;
		TElXMLNodeSet Nodes = null;
		TElCardDavPropFilter PropFilter = null;

		int i;

		result = false;
		result = super.loadFromXML(Element);
		if (!result)
			return result;

		// Query parts are read only for the addressbook-query report; any other report goes
		// straight to the property selection below.
		if (SBStrUtils.stringEquals(FReportName, "addressbook-query"))
		{
			Limit = SBXMLUtils.findElementByName(Element, "limit", "urn:ietf:params:xml:ns:carddav");
			Filter = SBXMLUtils.findElementByName(Element, "filter", "urn:ietf:params:xml:ns:carddav");

			if (null == Filter)
				return result;

			// A limit element without an nresults child stops parsing and leaves FLimit at -1.
			if (null != Limit)
			{
				Sub = SBXMLUtils.findElementByName(Limit, "nresults", "urn:ietf:params:xml:ns:carddav");
				if (null == Sub)
					return result;

				FLimit = SBStrUtils.strToInt(Sub.getTextContent());
			}

			Attr = Filter.getAttributeNode("test");
			// A missing test attribute keeps the any-of default; a value other than anyof or allof
			// stops parsing before any prop-filter is read.
			if (null != Attr)
			{
				if (SBStrUtils.stringEquals(Attr.getValue(), "anyof"))
					FTest = TSBWebDAVFilterTest.wdftAnyOf;
				else
					if (SBStrUtils.stringEquals(Attr.getValue(), "allof"))
						FTest = TSBWebDAVFilterTest.wdftAllOf;
					else
						return result;
			}

			NSMap = new TElXMLNamespaceMap();
			try
			{
				// Binding the prefix C to the CardDAV namespace lets the path expression match
				// prop-filter children in that namespace.
				NSMap.addNamespace("C", "urn:ietf:params:xml:ns:carddav");
				Nodes = Filter.selectNodes("C:prop-filter", NSMap);

				if (null != Nodes)
				{
					for (i = 0; i <= Nodes.getCount() - 1; i++)
					{
						PropFilter = new TElCardDavPropFilter(null);
						// A prop-filter that fails to load is freed at once because it was never
						// added; those already added stay in FFilters for Destroy. Each call
						// appends, so loading twice adds to the earlier entries.
						if (!PropFilter.loadFromXML((TElXMLDOMElement)(Nodes.getNode(i))))
						{
							PropFilter.Free();
							return result;
						}
						FFilters.add(PropFilter);
					}
				}
			}
			finally
			{
				// Runs on the early return above as well, so the node set and namespace map are
				// released on every path.
				Object[] NodesRef = new Object[] { Nodes };
				SBUtils.freeAndNil(NodesRef);
				Nodes = (TElXMLNodeSet)NodesRef[0];
				Object[] NSMapRef = new Object[] { NSMap };
				SBUtils.freeAndNil(NSMapRef);
				NSMap = (TElXMLNamespaceMap)NSMapRef[0];
			}

		}

		// DAV: allprop is tried first, then prop, then propname; when allprop is found,
		// address-data is not examined and FAllProp keeps its inherited value.
		Prop = SBXMLUtils.findElementByName(Element, "allprop", "DAV:");
		if (null == Prop)
		{
			Prop = SBXMLUtils.findElementByName(Element, "prop", "DAV:");
			if (null == Prop)
			{
				Prop = SBXMLUtils.findElementByName(Element, "propname", "DAV:");
				if (null == Prop)
					return result;
			}

			AddrData = SBXMLUtils.findElementByName(Prop, "address-data",
				"urn:ietf:params:xml:ns:carddav");
			if (null != AddrData)
			{
				// An allprop child inside address-data means every vCard property is wanted, so no
				// names are collected; otherwise each prop child's name attribute goes into
				// FNames, and a prop without one stops parsing.
				if (null == SBXMLUtils.findElementByName(AddrData, "allprop",
					"urn:ietf:params:xml:ns:carddav"))
					FAllProp = false;
				else
					FAllProp = true;

				if (!FAllProp)
				{
					NSMap = new TElXMLNamespaceMap();
					try
					{
						NSMap.addNamespace("C", "urn:ietf:params:xml:ns:carddav");
						Nodes = AddrData.selectNodes("C:prop", NSMap);

						if (null != Nodes)
						{
							for (i = 0; i <= Nodes.getCount() - 1; i++)
							{
								Attr = ((TElXMLDOMElement)(Nodes.getNode(i)))
										.getAttributeNode("name");
								if (null == Attr)
									return result;

								FNames.add(Attr.getValue());
							}
						}
					}
					finally
					{
						Object[] NodesRef = new Object[] { Nodes };
						SBUtils.freeAndNil(NodesRef);
						Nodes = (TElXMLNodeSet)NodesRef[0];
						Object[] NSMapRef = new Object[] { NSMap };
						SBUtils.freeAndNil(NSMapRef);
						NSMap = (TElXMLNamespaceMap)NSMapRef[0];
					}
				}
			}
		}

		result = true;
		return result;
	}
	
	public TSBWebDAVFilterTest getTest() 
	{
		TSBWebDAVFilterTest result = TSBWebDAVFilterTest.wdftAnyOf;
		result = FTest;
		return result;
	}
	public void setTest(TSBWebDAVFilterTest __fpc_newval__) 
	{
		FTest = __fpc_newval__;
	}
	
	public ArrayList getFilters() 
	{
		ArrayList result = null;
		result = FFilters;
		return result;
	}
	
	public int getLimit() 
	{
		int result = 0;
		result = FLimit;
		return result;
	}
	public void setLimit(int __fpc_newval__) 
	{
		FLimit = __fpc_newval__;
	}
	
	public TElStringList getNames() 
	{
		TElStringList result = null;
		result = FNames;
		return result;
	}
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper() {}
}
