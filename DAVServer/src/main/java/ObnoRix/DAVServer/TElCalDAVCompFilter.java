/*
 * Parses a CalDAV comp-filter element into a filter tree. Each node holds either an is-not-defined
 * flag or an optional time range plus a list of child prop-filter and comp-filter objects.
 * loadFromXML recurses by creating a TElCalDAVCompFilter for each nested comp-filter and a
 * TElCalDavPropFilter for each prop-filter, each with this object as its parent. Only children
 * that load successfully are stored in FSubFilters.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.DAVCommon.TElWebDAVFilter;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElCalDAVCompFilter extends TElWebDAVFilter
{

	/**
	 * Empty means no is-not-defined flag, no children and no time range; this level has no
	 * text-match test.
	 */
	protected boolean isEmpty() 
	{
		boolean result = false;
		if (FIsNotDefined || (FSubFilters.getCount() > 0) || (FTimeRange != null))
			result = false;
		else
			result = true;
		return result;
	}

	ArrayList FSubFilters;
	boolean FIsNotDefined;
	TElWebDAVTimeRange FTimeRange;
	
	public TElCalDAVCompFilter(TElWebDAVFilter AParent) 
	{
		super(AParent);
		FSubFilters = new ArrayList();
		FIsNotDefined = false;
	}
	
	/**
	 * Frees each child filter, then the list, through the one-element array that freeAndNil writes
	 * back into.
	 */
	public void Destroy() 
	{
		for (int i = 0; i <= FSubFilters.getCount() - 1; i++)
			((TElWebDAVFilter)FSubFilters.getItem(i)).Free();
		Object[] os = new Object[1];
		os[0] = FSubFilters;
		SBUtils.freeAndNil(os);
		FSubFilters = (ArrayList)os[0];
		super.Destroy();
	}
	
	public boolean loadFromXML(TElXMLDOMElement node)
	{
		boolean result = false;
		TElXMLDOMElement child = null;
		TElXMLDOMNode cnode = null;
		TElWebDAVFilter fl = null;
		result = false;
		// Only the local name is compared here; the namespace of the comp-filter element itself is
		// not checked, unlike the checks on its children below.
		if (SBStrUtils.stringEquals(node.getLocalName(), "comp-filter"))
		{
			TElXMLDOMAttr attr = node.getAttributeNode("name");
			if (attr != null)
			{
				super.FName = attr.getValue();
				// If an is-not-defined child is present, the flag is set and the time range and
				// children are skipped, yet the load still succeeds.
				child = SBXMLUtils.findChildElement(node, "is-not-defined", "urn:ietf:params:xml:ns:caldav", "");
				if (child == null)
				{
					child = SBXMLUtils.findChildElement(node, "time-range", "urn:ietf:params:xml:ns:caldav", "");
					if (child != null)
					{
						FTimeRange = new TElWebDAVTimeRange();
						// A failed time-range load returns false with FTimeRange already assigned.
						if (!FTimeRange.loadFromXML(child))
							return result;
					}
					// Non-element nodes and the time-range read above are skipped. Any element
					// outside the CalDAV namespace, or with another local name, makes the load
					// fail, and sub-filters added so far stay in the list.
					for (cnode = node.getFirstChild(); cnode != null; cnode = cnode.getNextSibling())
					{
						if (cnode instanceof  TElXMLDOMElement)
						{
							if (SBStrUtils.stringEquals(cnode.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav"))
							{
								if (SBStrUtils.stringEquals(cnode.getLocalName(), "prop-filter"))
									fl = new TElCalDavPropFilter(this);
								else if (SBStrUtils.stringEquals(cnode.getLocalName(), "comp-filter"))
									fl = new TElCalDAVCompFilter(this);
								else if (SBStrUtils.stringEquals(cnode.getLocalName(), "time-range"))
									continue;
								else
									return result;
								// The child's own loadFromXML decides whether it is accepted, so
								// nested comp-filters recurse through this same method.
								if (fl.loadFromXML((TElXMLDOMElement)cnode))
									FSubFilters.add(fl);
								else
									return result;
							}
							else
								return result;
						}
					}
				}
				else
					FIsNotDefined = true;
				result = true;
			}
		}
		return result;
	}
	
	public ArrayList getSubFilters() 
	{
		return FSubFilters;
	}
	
	public boolean getIsNotDefined() 
	{
		return FIsNotDefined;
	}
	
	public TElWebDAVTimeRange getTimeRange() 
	{
		return FTimeRange;
	}

	public TElCalDAVCompFilter()
	{
	}

	/**
	 * Ignores c and always builds a TElCalDAVCompFilter for AParent.
	 */
	public static TElCalDAVCompFilter create__fpcvirtualclassmethod__(Class c,
			TElWebDAVFilter AParent)
	{
		return new TElCalDAVCompFilter(AParent);
	}

	public static TElCalDAVCompFilter create(Class c, TElWebDAVFilter AParent)
	{
		// dispatches to create__fpcvirtualclassmethod__ of the given class
		VirtualCreateProc proc = new VirtualCreateProc();
		Class[] argTypes = new Class[2];
		argTypes[0] = Class.class;
		argTypes[1] = TElWebDAVFilter.class;
		new VirtualCreateProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
		return proc.invoke(AParent);
	}

	private static final class VirtualCreateProc extends FpcBaseProcVarType
	{
		public VirtualCreateProc(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProc(TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateProc()
		{
		}

		/**
		 * Hands AParent to the bound method as its single argument and casts the result.
		 */
		public final TElCalDAVCompFilter invoke(TElWebDAVFilter AParent)
		{
			Object[] args = new Object[1];
			args[0] = AParent;
			return (TElCalDAVCompFilter)invokeObjectFunc(args);
		}
	}
}
