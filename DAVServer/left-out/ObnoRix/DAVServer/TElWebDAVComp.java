/*
 * Models one node in a tree of named components read from CalDAV XML. Each node records its name,
 * whether all properties or all child components are wanted, the property names it lists, and its
 * child nodes. loadFromXML fills a node from an element and recurses into each C:comp child,
 * passing this node as the child's parent. getFullPath then follows those parent links upward. A
 * node owns its children, and Destroy frees each entry of FComps before freeing the lists.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElWebDAVComp extends TSBBaseObject
{

	/**
	 * Back link that getFullPath climbs; it is set only by the constructor and is never freed
	 * here.
	 */
	TElWebDAVComp FParent;
	String FName;
	boolean FAllProp;
	boolean FAllComp;
	TElStringList FProps;
	ArrayList FComps;

	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Builds the path by prepending "/name" while climbing the parents, so a node named VEVENT
	 * under a root named VCALENDAR yields "/VCALENDAR/VEVENT". Nodes with a null or empty name add
	 * nothing, so a chain of unnamed nodes yields an empty string.
	 */
	public final String getFullPath()
	{
		String Result = "";
		TElWebDAVComp c = null;
		Result = SBStrUtils.EmptyString;
		c = this;
		while (c != null)
		{
			if (c.getName() != null && c.getName().length() > 0)
				Result = "/" + c.getName() + Result;
			c = c.getParent();
		}
		return Result;
	}
	
	public TElWebDAVComp(TElWebDAVComp Parent)
	{
		super();
		FParent = Parent;
		FName = SBStrUtils.EmptyString;
		FAllProp = false;
		FAllComp = false;
		FProps = new TElStringList();
		FComps = new ArrayList();
	}
	
	@Override
	public void Destroy()
	{
        // Children belong to this node, so each one is freed before the list that holds them.
        for (int I = 0, loopTo = FComps.getCount() - 1; I <= loopTo; I++)
        {
            TElWebDAVComp tempVar = (TElWebDAVComp) FComps.getItem(I);
            tempVar.Free();
        }
        Object[] tempRef_FProps = new Object[] { FProps };
        SBUtils.freeAndNil(tempRef_FProps);
        FProps = (TElStringList) tempRef_FProps[0];
		Object[] tempRef_FComps = new Object[] { FComps };
        SBUtils.freeAndNil(tempRef_FComps);
        FComps = (ArrayList) tempRef_FComps[0];
		String[] tempVar2 = new String[] { FName };
        SBUtils.releaseString(tempVar2);
        FName = tempVar2[0];
		super.Destroy();
	}
	
	public final boolean loadFromXML(TElXMLDOMElement Element)
	{
		boolean Result = false;
		TElXMLDOMAttr Attr = null;
		TElXMLNamespaceMap NSMap = null;
		TElXMLNodeSet Nodes = null;
		int I = 0;
		int loopTo = 0;
		TElWebDAVComp Comp = null;
		
		Result = false;
		Attr = Element.getAttributeNode("name");
		// A missing name attribute fails at once, before any flag or list is changed.
		if (Attr == null)
			return Result;
		FName = Attr.getValue();
		if (SBXMLUtils.findElementByName(Element, "allprop", "urn:ietf:params:xml:ns:caldav") == null)
			FAllProp = false;
		else
			FAllProp = true;
		// When allprop is present, no prop names are read and FProps keeps whatever it held
		// before.
		if (!FAllProp)
		{
			
			NSMap = new TElXMLNamespaceMap();
			try
			{
				NSMap.addNamespace("C", "urn:ietf:params:xml:ns:caldav");
				Nodes = Element.selectNodes("C:prop", NSMap);
				if (Nodes != null)
				{
                    for (I = 0, loopTo = Nodes.getCount() - 1; I <= loopTo; I++)
                    {
                        Attr = (TElXMLDOMAttr) ((TElXMLDOMElement) Nodes.getNode(I)).getAttributeNode("name");
						// A prop without a name aborts with false. Names added before it stay in
						// FProps, and the finally block still frees Nodes and NSMap.
						if (Attr == null)
							return Result;
						FProps.add(Attr.getValue());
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
		if (SBXMLUtils.findElementByName(Element, "allcomp", "urn:ietf:params:xml:ns:caldav") == null)
			FAllComp = false;
		else
			FAllComp = true;
		if (!FAllComp)
		{
			NSMap = new TElXMLNamespaceMap();
			try
			{
				NSMap.addNamespace("C", "urn:ietf:params:xml:ns:caldav");
				Nodes = Element.selectNodes("C:comp", NSMap);
				if (Nodes != null)
				{
					for (I = 0, loopTo = Nodes.getCount() - 1; I <= loopTo; I++)
					{
						// Each child gets this node as its parent, so the child's full path
						// extends this node's path.
						Comp = new TElWebDAVComp(this);
						try
						{
							if (Comp.loadFromXML(( (TElXMLDOMElement) Nodes.getNode(I) )))
							{
								FComps.add(Comp);
							}
							else
							{
								// A child that fails to load is freed instead of added, and the
								// whole load fails. Children accepted earlier stay in FComps.
								Object[] tempRef_Comp = new Object[] { Comp };
                                SBUtils.freeAndNil(tempRef_Comp);
                                Comp = (TElWebDAVComp) tempRef_Comp[0];
								return Result;
							}
						}
						catch (Throwable E)
						{
							// An exception from the nested load is handled the same way: the child
							// is freed and false is returned.
							Object[] tempRef_Comp = new Object[] { Comp };
                            SBUtils.freeAndNil(tempRef_Comp);
                            Comp = (TElWebDAVComp) tempRef_Comp[0];
							return Result;
						}
					}
				}
			}
			finally
			{
				Object[] tempRef_Nodes2 = new Object[] { Nodes };
                SBUtils.freeAndNil(tempRef_Nodes2);
                Nodes = (TElXMLNodeSet) tempRef_Nodes2[0];
				Object[] tempRef_NSMap2 = new Object[] { NSMap };
                SBUtils.freeAndNil(tempRef_NSMap2);
                NSMap = (TElXMLNamespaceMap) tempRef_NSMap2[0];
			}
		}
		Result = true;
		return Result;
	}
	
	public TElWebDAVComp getParent() 
	{
		TElWebDAVComp Result = null;
		Result = FParent;
		return Result;
	}
	
	public String getName() 
	{
		String Result = "";
		Result = FName;
		return Result;
	}
	
	public void setName(String Value)
	{
		FName = Value;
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
	
	public boolean getAllComp() 
	{
		boolean Result = false;
		Result = FAllComp;
		return Result;
	}
	
	public void setAllComp(boolean Value)
	{
		FAllComp = Value;
	}
	
	public TElStringList getProps() 
	{
		TElStringList Result = null;
		Result = FProps;
		return Result;
	}
	
	public ArrayList getComps() 
	{
		ArrayList Result = null;
		Result = FComps;
		return Result;
	}

	/**
	 * Sets no fields, so FProps and FComps stay null; loadFromXML and Destroy rely on the
	 * constructor that takes a parent.
	 */
	public TElWebDAVComp()
	{
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
