/*
 * Holds a parsed request element. loadFromXML records the element's local name and, for names
 * ending in -multiget, the text of each DAV: href child in FHrefs. AllProp and EvaluationResult
 * are only stored and read back through accessors; loadFromXML sets neither of them.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElWebDAVExtendedRequest extends TSBBaseObject
{

	protected String FReportName;
	protected TElStringList FHrefs;
	protected boolean FAllProp;
	/**
	 * The constructor does not set this field, so it starts false by Java's default.
	 */
	protected boolean FEvaluationResult;
	
	@Override
	public void Destroy()
	{
		String[] tempVar = new String[] { FReportName };
        SBUtils.releaseString(tempVar);
        FReportName = tempVar[0];
		Object[] tempRef_FHrefs = new Object[] { FHrefs };
        SBUtils.freeAndNil(tempRef_FHrefs);
        FHrefs = (TElStringList) tempRef_FHrefs[0];
		super.Destroy();
	}
	
	public boolean loadFromXML(TElXMLDOMElement Element)
	{
		boolean Result = false;
		TElXMLNamespaceMap NSMap = null;
		TElXMLNodeSet Nodes = null;
		TElXMLDOMElement Elem = null;
		int I = 0;
		int loopTo = 0;
		
		// Only a null element returns false; any other element succeeds, whether or not hrefs are
		// found.
		if (Element != null)
		{
			FReportName = Element.getLocalName();
			// For example, calendar-multiget collects hrefs, while calendar-query only sets the
			// report name.
			if (SBStrUtils.stringEndsWith(FReportName, "-multiget"))
			{
				NSMap = new TElXMLNamespaceMap();
				try
				{
					NSMap.addNamespace("D", "DAV:");
					Nodes = Element.selectNodes("D:href", NSMap);
					if (Nodes != null)
					{
						for (I = 0, loopTo = Nodes.getCount() - 1; I <= loopTo; I++)
						{
							Elem = ( (TElXMLDOMElement) Nodes.getNode(I) );
							// Hrefs are appended without clearing, so loading twice keeps both
							// sets.
							FHrefs.add(Elem.getTextContent());
						}
					}
				}
				finally
				{
					Object[] tempRef_Nodes = new Object[] { Nodes };
                    SBUtils.freeAndNil(tempRef_Nodes);
                    Nodes = (TElXMLNodeSet) tempRef_Nodes[0];
					Object[] tempRef_NSMap = new Object[] { NSMap };
                    SBUtils.freeAndNil(tempRef_NSMap);
                    NSMap = (TElXMLNamespaceMap) tempRef_NSMap[0];
				}
			}
			Result = true;
		}
		else
		{
			Result = false;
		}
		return Result;
	}
	
	public TElWebDAVExtendedRequest()
	{
		super();
		FReportName = SBStrUtils.EmptyString;
		FHrefs = new TElStringList();
		FAllProp = false;
	}
	
	public String getReportName() 
	{
		String Result = "";
		Result = FReportName;
		return Result;
	}
	
	public void setReportName(String Value)
	{
		FReportName = Value;
	}
	
	public TElStringList getHrefs() 
	{
		TElStringList Result = null;
		Result = FHrefs;
		return Result;
	}
	
	public boolean getAllProp() 
	{
		boolean Result = false;
		Result = FAllProp;
		return Result;
	}
	
	public void setAllProp(boolean Value)
	{
		FAllProp = Value;
	}
	
	public boolean getEvaluationResult() 
	{
		boolean Result = false;
		Result = FEvaluationResult;
		return Result;
	}
	
	public void setEvaluationResult(boolean Value)
	{
		FEvaluationResult = Value;
	}
}
