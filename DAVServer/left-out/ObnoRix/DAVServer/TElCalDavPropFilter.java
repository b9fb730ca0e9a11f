/*
 * Parses a CalDAV prop-filter element into a filter that holds a name and either an is-not-defined
 * flag or a time-range or text-match test, plus a list of param-filter children. loadFromXML fills
 * these fields, isEmpty reports whether any of them was set, and Destroy frees the children, the
 * time range, the text match and the list. Each param-filter child is a TElCalDavParamFilter built
 * with this object as its parent. The static create looks up create__fpcvirtualclassmethod__ on a
 * given class through a VirtualCreateProc and calls it with the parent.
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

public class TElCalDavPropFilter extends TElWebDAVFilter
{
    
    static
    {
        fpc_init_typed_consts_helper();
    }
    
    /**
     * A filter counts as empty only when it is not an is-not-defined test, has no param-filter
     * children and holds neither a time range nor a text match; any one of these makes it
     * non-empty.
     */
    protected boolean isEmpty()
    {
        if (FIsNotDefined || (FSubFilters.getCount() > 0) || (FTimeRange != null) || (FTextMatch != null))
            return false;
        else
            return true;
    }
    
    /**
     * Param-filter children; each is owned by this object and freed in Destroy.
     */
    ArrayList FSubFilters;
    boolean FIsNotDefined;
    TElWebDAVTimeRange FTimeRange;
    TElCalDavTextMatchFilter FTextMatch;
    
    public TElCalDavPropFilter(TElWebDAVFilter AParent)
    {
        super(AParent);
        FSubFilters = new ArrayList();
        FIsNotDefined = false;
    }
    
    /**
     * Frees every child filter before the list itself. Each freeAndNil call gets the field through
     * a one-element array, and the field is then set from that slot, so it takes whatever
     * freeAndNil leaves there.
     */
    public void Destroy()
    {
        int i = 0;
        for (i = 0; i <= FSubFilters.getCount() - 1; i++)
            ((TElWebDAVFilter)FSubFilters.getItem(i)).Free();
        if (FTimeRange != null)
        {
            Object[] os = new Object[1];
            os[0] = FTimeRange;
            SBUtils.freeAndNil(os);
            FTimeRange = (TElWebDAVTimeRange)os[0];
        }
        if (FTextMatch != null)
        {
            Object[] os = new Object[1];
            os[0] = FTextMatch;
            SBUtils.freeAndNil(os);
            FTextMatch = (TElCalDavTextMatchFilter)os[0];
        }
        Object[] os = new Object[1];
        os[0] = FSubFilters;
        SBUtils.freeAndNil(os);
        FSubFilters = (ArrayList)os[0];
        super.Destroy();
    }
    
    public boolean loadFromXML(TElXMLDOMElement node)
    {
        boolean result = false;
        TElXMLDOMAttr attr = null;
        TElXMLDOMElement child = null;
        TElXMLDOMNode cnode = null;
        TElCalDavParamFilter fl = null;
        result = false;
        // Both the local name and the CalDAV namespace must match, or the load fails before any
        // field changes.
        if (!SBStrUtils.stringEquals(node.getLocalName(), "prop-filter") || !SBStrUtils.stringEquals(node.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav"))
            return result;
        attr = node.getAttributeNode("name");
        // If the name attribute is missing, the load fails with nothing read.
        if (attr != null)
        {
            super.FName = attr.getValue();
            // An is-not-defined element wins over everything else: the flag is set, and no
            // time-range, text-match or param-filter child is read.
            child = SBXMLUtils.findElementByName(node, "is-not-defined", "urn:ietf:params:xml:ns:caldav");
            if (child == null)
            {
                // When a time-range is found, text-match is not loaded, so at most one of
                // FTimeRange and FTextMatch is ever set by this method.
                child = SBXMLUtils.findElementByName(node, "time-range", "urn:ietf:params:xml:ns:caldav");
                if (child == null)
                {
                    child = SBXMLUtils.findElementByName(node, "text-match", "urn:ietf:params:xml:ns:caldav");
                    if (child != null)
                    {
                        FTextMatch = new TElCalDavTextMatchFilter(this);
                        // A failed child load returns false but leaves the object in its field,
                        // where Destroy still frees it.
                        if (!FTextMatch.loadFromXML(child))
                            return result;
                    }
                }
                else
                {
                    FTimeRange = new TElWebDAVTimeRange();
                    if (!FTimeRange.loadFromXML(child))
                        return result;
                }
                // Non-element nodes and CalDAV time-range and text-match elements are skipped.
                // Every other element child must be a CalDAV param-filter, and any other element
                // fails the whole load, keeping sub-filters already added.
                for (cnode = node.getFirstChild(); cnode != null; cnode = cnode.getNextSibling())
                    if (cnode instanceof TElXMLDOMElement)
                    {
                        if (SBStrUtils.stringEquals(cnode.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav") && (SBStrUtils.stringEquals(cnode.getLocalName(), "time-range") || SBStrUtils.stringEquals(cnode.getLocalName(), "text-match")))
                            continue;
                        if (!SBStrUtils.stringEquals(cnode.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav") || !SBStrUtils.stringEquals(cnode.getLocalName(), "param-filter"))
                            return result;
                        fl = new TElCalDavParamFilter(this);
                        if (fl.loadFromXML((TElXMLDOMElement)cnode))
                            FSubFilters.add(fl);
                        else
                            return result;
                    }
            }
            else
                FIsNotDefined = true;
            result = true;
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
    
    public TElCalDavTextMatchFilter getTextMatch()
    {
        return FTextMatch;
    }
    
    /**
     * Leaves FSubFilters unallocated and every flag and reference at its Java default.
     */
    public TElCalDavPropFilter()
    {
    }
    
    /**
     * Ignores c and always builds a TElCalDavPropFilter for AParent.
     */
    public static TElCalDavPropFilter create__fpcvirtualclassmethod__(Class<? extends TElCalDavPropFilter> c,
            TElWebDAVFilter AParent)
    {
        return new TElCalDavPropFilter(AParent);
    }
    
    public static TElCalDavPropFilter create(Class<? extends TElCalDavPropFilter> c, TElWebDAVFilter AParent)
    {
        // dispatches to create__fpcvirtualclassmethod__ of the given class
        VirtualCreateProc proc = new VirtualCreateProc();
        Class[] argTypes = new Class[2];
        argTypes[0] = Class.class;
        argTypes[1] = TElWebDAVFilter.class;
        new VirtualCreateProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
        return proc.invoke(AParent);
    }
    
    public static void fpc_init_typed_consts_helper()
    {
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
         * Passes AParent as the only argument to the bound method and casts the returned object to
         * TElCalDavPropFilter.
         */
        public final TElCalDavPropFilter invoke(TElWebDAVFilter AParent)
        {
            Object[] args = new Object[1];
            args[0] = AParent;
            return (TElCalDavPropFilter)invokeObjectFunc(args);
        }
    }

}
