/*
 * Parses a CalDAV comp-filter XML element into a tree of nested filters. loadFromXML reads the
 * name attribute, then does one of two things: it records an is-not-defined marker, or it loads an
 * optional time range and recurses into each child comp-filter or prop-filter, storing them in
 * FSubFilters with this object as their parent. The getters expose the parsed state, and isEmpty
 * reports a filter that adds no constraint beyond its name. Destroy frees the owned sub-filters
 * before freeing the list that holds them.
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
	 * Sub-filters owned by this filter, each a TElCalDAVCompFilter or TElCalDavPropFilter; the
	 * Parent constructor creates the list and Destroy frees it.
	 */
	ArrayList FSubFilters;
	boolean FIsNotDefined;
	TElWebDAVTimeRange FTimeRange;

	static { fpc_init_typed_consts_helper(); }

	/**
	 * True only when there is no is-not-defined marker, no sub-filter and no time range, so the
	 * filter matches by name alone.
	 */
	protected boolean isEmpty()
	{
		boolean result = false;
		if ((!FIsNotDefined)&&(FSubFilters.getCount() == 0)&&(FTimeRange == null))
			result = true;
		else
			result = false;
		return result;
	}

	public TElCalDAVCompFilter(TElWebDAVFilter Parent)
	{
		super(Parent);
		FSubFilters = new ArrayList();
		FIsNotDefined = false;
	}

	@Override
	public void Destroy()
	{
		int i = 0;
		// Each sub-filter is freed before the list, because the list is the only place this class
		// holds them.
		for (i = 0; i <= FSubFilters.getCount() - 1; i++)
			((TElWebDAVFilter)FSubFilters.getItem(i)).Free();
		Object[] tmpObj__;
		Object tempVar;
		// freeAndNil takes a one-element array so it can replace the reference, and the field is
		// then reassigned from that slot.
		tempVar = FSubFilters; tmpObj__ = new Object[] { tempVar };
		SBUtils.freeAndNil(tmpObj__);
		FSubFilters = (ArrayList)tmpObj__[0];
		super.Destroy();
	}

	@Override
	public boolean loadFromXML(TElXMLDOMElement Element)
	{
		boolean result = false;
		TElXMLDOMAttr Attr = null;
		TElXMLDOMNode Child = null;
		TElWebDAVFilter Filter = null;
		result = false;
		// Only the local name is checked here, not the element's own namespace. Without a name
		// attribute the method returns false.
		if (SBStrUtils.stringEquals(((TElXMLDOMNode)Element).getLocalName(), "comp-filter"))
		{
			Attr = Element.getAttributeNode("name");
			if (Attr != null)
			{
				super.FName = Attr.getValue();
				// When is-not-defined is found, neither the time range nor the child filters are
				// read.
				if (SBXMLUtils.findElementByName(Element, "is-not-defined", "urn:ietf:params:xml:ns:caldav") == null)
				{
					Child = SBXMLUtils.findElementByName(Element, "time-range", "urn:ietf:params:xml:ns:caldav");
					if (Child != null)
					{
						FTimeRange = new TElWebDAVTimeRange();
						if (!FTimeRange.loadFromXML((TElXMLDOMElement)Child))
							return result;
					}
					Child = ((TElXMLDOMNode)Element).getFirstChild();
					while (Child != null)
					{
						if (Child instanceof TElXMLDOMElement)
						{
							// Every element child must be a CalDAV prop-filter or comp-filter, and
							// any other element makes the whole load return false. Non-element
							// nodes such as text are skipped by the instanceof test.
							if (!SBStrUtils.stringEquals(Child.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav"))
								return result;
							if (!SBStrUtils.stringEquals(Child.getLocalName(), "prop-filter"))
							{
								if (!SBStrUtils.stringEquals(Child.getLocalName(), "comp-filter"))
									return result;
								// Nested comp-filters recurse through this same method, with this
								// filter as their parent.
								Filter = new TElCalDAVCompFilter(this);
							}
							else
								Filter = new TElCalDavPropFilter(this);
							// A child that fails to load makes this load fail too, and that child
							// is not added to FSubFilters.
							if (!Filter.loadFromXML((TElXMLDOMElement)Child))
								return result;
							FSubFilters.add(Filter);
						}
						Child = Child.getNextSibling();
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
		ArrayList result = null;
		result = FSubFilters;
		return result;
	}

	public boolean getIsNotDefined()
	{
		boolean result = false;
		result = FIsNotDefined;
		return result;
	}

	public TElWebDAVTimeRange getTimeRange()
	{
		TElWebDAVTimeRange result = null;
		result = FTimeRange;
		return result;
	}

	/**
	 * Unlike the Parent constructor, this one does not create FSubFilters or set FIsNotDefined.
	 */
	public TElCalDAVCompFilter()
	{
		super();
	}

	public static TElCalDAVCompFilter create__fpcvirtualclassmethod__(Class <? extends TElCalDAVCompFilter> c /* Self */, TElWebDAVFilter Parent)
	{
		TElCalDAVCompFilter result = null;
		result = new TElCalDAVCompFilter(Parent);
		return result;
	}

	/**
	 * Builds a procedure variable bound to class c and the static create__fpcvirtualclassmethod__
	 * method, copies it into pv, then invokes it with Parent and returns the new filter.
	 */
	public static TElCalDAVCompFilter create(Class <? extends TElCalDAVCompFilter> c, TElWebDAVFilter Parent)
	{
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		TElCalDAVCompFilter result = null;
		(new VirtualClassMethodPv(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElWebDAVFilter.class })).fpcDeepCopy(pv);
		result = ((VirtualClassMethodPv)pv).invoke(Parent);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	private static final class VirtualClassMethodPv extends FpcBaseProcVarType
	{
		public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public VirtualClassMethodPv(TMethod meth)
		{
			super(meth);
		}
		public VirtualClassMethodPv()
		{
			super();
		}

		public final TElCalDAVCompFilter invoke(TElWebDAVFilter Parent)
		{
			TElCalDAVCompFilter result = null;
			result = (TElCalDAVCompFilter)invokeObjectFunc(new Object[] { Parent });
			return result;
		}
	}

}
