/*
 * Holds an ordered list of access control entries and converts the whole list to and from an acl
 * XML element. loadFromXML requires the element's local name to be acl and appends one
 * TElWebDAVACE per ace child; saveToXML writes one ace element per entry. The list owns the
 * entries it holds: Destroy frees every one before freeing the list.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElWebDAVACL extends TSBBaseObject 
{
	  ArrayList FList = new ArrayList();
	  
	public TElWebDAVACL()
	{
		super();
	}

	public final TElWebDAVACE getACE(int Index)
	{
		TElWebDAVACE result = null;
		result = (TElWebDAVACE)FList.getItem(Index);
		return result;
	}
	
	public final int getCount()
	{
		int index = 0;
		int result = FList.getCount();
		return result;
	}
	
	@Override
	public void Destroy()
	{
		int index = 0;
		for (index = 0; index <= FList.getCount()-1; index++)
		{
			((TElWebDAVACE)FList.getItem(index)).Free();
		}
		Object[] holder = new Object[1];
		holder[0] = FList;
		SBUtils.freeAndNil(holder);
		FList = (ArrayList)holder[0];
		super.Destroy();
	}
	
	public final int add(TElWebDAVACE Ace)
	{
		int index = 0;
		int result = FList.add(Ace);
		return result;
	}
	
	/**
	 * Only drops the entry from the list; the removed ACE is not freed here.
	 */
	public final void remove(int Index)
	{
		FList.removeAt(Index);
	}

	public final void loadFromXML(TElXMLDOMElement Element)
	{
		Object value = null;
		TElXMLNodeSet Nodes = null;
		TElWebDAVACE Ace = null;
		int index = 0;	  
		// Checked before anything else, so a wrong root element adds nothing to the list.
		if (!SBStrUtils.stringEquals(((TElXMLDOMNode)Element).getLocalName(), "acl"))
		    throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
	  	
		TElXMLNamespaceMap NSMap = new TElXMLNamespaceMap();
		try
		{
			Nodes = ((TElXMLDOMNode)Element).selectNodes("ace", NSMap);
			// Loaded entries are appended after any existing ones; the list is not cleared first.
			for (index = 0; index <=  Nodes.getCount()-1; index++)
			{
				Ace = new TElWebDAVACE();
				try
				{
					Ace.loadFromXML((TElXMLDOMElement)Nodes.getNode(index));
				}
				catch (Throwable e)
				{
					// A failed entry is freed and the error rethrown; entries loaded before it
					// stay in the list.
					Object[] holder = new Object[1];
					holder[0] = Ace;
					SBUtils.freeAndNil(holder);
					Ace = (TElWebDAVACE)holder[0];
					throw e;
				}
				FList.add(Ace);
			}
		}
		finally
		{
			Object[] holder = new Object[1];
			holder[0] = Nodes;
			SBUtils.freeAndNil(holder);
		  	Nodes = (TElXMLNodeSet)holder[0];
			Object[] holder1 = new Object[1];
			holder1[0] = NSMap;
			SBUtils.freeAndNil(holder1);
		 	NSMap = (TElXMLNamespaceMap)holder1[0];
		}
	}
	
	public final void saveToXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement Elem = null;
		int index = 0;	  
		for (index = 0; index <= FList.getCount()-1; index++)
		{
			// Each entry gets its own ace element, appended in list order before the entry fills
			// it.
			Elem = ((TElXMLDOMNode)Element).getOwnerDocument().createElementNS("DAV:","ace");
			((TElXMLDOMNode)Element).appendChild(Elem);
			((TElWebDAVACE)FList.getItem(index)).saveToXML(Elem);
		}
	}
}
