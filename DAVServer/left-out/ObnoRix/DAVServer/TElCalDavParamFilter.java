/*
 * Parses a CalDAV param-filter element. The name attribute is required; an is-not-defined child
 * sets a flag, and otherwise an optional text-match child is loaded into an owned
 * TElCalDavTextMatchFilter. isEmpty reports a filter with neither, and Destroy frees the
 * text-match before the base cleanup.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.DAVCommon.TElWebDAVFilter;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElCalDavParamFilter extends TElWebDAVFilter
{
	/**
	 * Set only when an is-not-defined child is present, in which case FTextMatch stays null.
	 */
	boolean FIsNotDefined;
	TElCalDavTextMatchFilter FTextMatch;

	static { fpc_init_typed_consts_helper(); }

	/**
	 * True when neither is-not-defined nor a text-match was loaded, so only the parameter name is
	 * constrained.
	 */
	protected boolean isEmpty()
	{
		boolean result = false;
		if ((!FIsNotDefined)&&(FTextMatch == null))
			result = true;
		else
			result = false;
		return result;
	}

	public TElCalDavParamFilter(TElWebDAVFilter Parent)
	{
		super(Parent);
		FIsNotDefined = false;
	}

	@Override
	public void Destroy()
	{
		// The text-match is optional, so it is freed only when loadFromXML created one.
		if (FTextMatch != null)
		{
			Object[] tmpObj__;
			Object tempVar;
			tempVar = FTextMatch; tmpObj__ = new Object[] { tempVar };
			SBUtils.freeAndNil(tmpObj__);
			FTextMatch = (TElCalDavTextMatchFilter)tmpObj__[0];
		}
		super.Destroy();
	}

	@Override
	public boolean loadFromXML(TElXMLDOMElement Element)
	{
		boolean result = false;
		TElXMLDOMAttr Attr = null;
		TElXMLDOMElement Child = null;
		result = false;
		// The element's own name is not checked, so any element with a name attribute is accepted.
		// A missing name attribute returns false.
		Attr = Element.getAttributeNode("name");
		if (Attr != null)
		{
			super.FName = Attr.getValue();
			Child = SBXMLUtils.findElementByName(Element, "is-not-defined", "urn:ietf:params:xml:ns:caldav");
			if (Child == null)
			{
				Child = SBXMLUtils.findElementByName(Element, "text-match", "urn:ietf:params:xml:ns:caldav");
				if (Child != null)
				{
					FTextMatch = new TElCalDavTextMatchFilter(this);
					// A text-match that fails to load makes the whole load fail, but FTextMatch
					// still refers to that object, so Destroy frees it.
					if (!FTextMatch.loadFromXML(Child))
						return result;
				}
			}
			else
				FIsNotDefined = true;
			result = true;
		}
		return result;
	}

	public boolean getIsNotDefined()
	{
		boolean result = false;
		result = FIsNotDefined;
		return result;
	}

	public TElCalDavTextMatchFilter getTextMatch()
	{
		TElCalDavTextMatchFilter result = null;
		result = FTextMatch;
		return result;
	}

	/**
	 * Leaves FIsNotDefined false and FTextMatch null, and passes no parent.
	 */
	public TElCalDavParamFilter()
	{
		super();
	}

	public static TElCalDavParamFilter create__fpcvirtualclassmethod__(Class <? extends TElCalDavParamFilter> c /* Self */, TElWebDAVFilter Parent)
	{
		TElCalDavParamFilter result = null;
		result = new TElCalDavParamFilter(Parent);
		return result;
	}

	/**
	 * Builds a procedure variable bound to class c and create__fpcvirtualclassmethod__, copies it
	 * into pv, and invokes it with Parent to construct the filter.
	 */
	public static TElCalDavParamFilter create(Class <? extends TElCalDavParamFilter> c, TElWebDAVFilter Parent)
	{
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		TElCalDavParamFilter result = null;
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

		public final TElCalDavParamFilter invoke(TElWebDAVFilter Parent)
		{
			TElCalDavParamFilter result = null;
			result = (TElCalDavParamFilter)invokeObjectFunc(new Object[] { Parent });
			return result;
		}
	}

}
