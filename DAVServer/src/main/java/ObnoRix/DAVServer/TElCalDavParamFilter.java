/*
 * Parses a CalDAV param-filter element into a filter that holds a name and either an
 * is-not-defined flag or an optional text-match test. loadFromXML fills these fields, isEmpty
 * reports whether either test was set, and Destroy frees the text match. TElCalDavPropFilter
 * creates one of these, with itself as parent, for each param-filter child it reads.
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
     * Empty when neither is-not-defined nor a text match was loaded, so a param-filter with only a
     * name counts as empty.
     */
    protected boolean isEmpty()
    {
        if (FIsNotDefined || (FTextMatch != null))
            return false;
        else
            return true;
    }
    
    boolean FIsNotDefined;
    TElCalDavTextMatchFilter FTextMatch;
    
    public TElCalDavParamFilter(TElWebDAVFilter AParent)
    {
        super(AParent);
        FIsNotDefined = false;
    }
    
    /**
     * Only the text match is owned here. freeAndNil receives it through a one-element array, and
     * the field is set back from that slot.
     */
    public void Destroy()
    {
        if (FTextMatch != null)
        {
            Object[] os = new Object[1];
            os[0] = FTextMatch;
            SBUtils.freeAndNil(os);
            FTextMatch = (TElCalDavTextMatchFilter)os[0];
        }
        super.Destroy();
    }
    
    public boolean loadFromXML(TElXMLDOMElement node)
    {
        boolean result = false;
        TElXMLDOMAttr attr = null;
        TElXMLDOMElement child = null;
        result = false;
        // The element's own name and namespace are not checked here, because TElCalDavPropFilter
        // checks them before creating this object. A missing name attribute fails the load.
        attr = node.getAttributeNode("name");
        if (attr != null)
        {
            super.FName = attr.getValue();
            // is-not-defined takes precedence, and text-match is then not read.
            child = SBXMLUtils.findElementByName(node, "is-not-defined", "urn:ietf:params:xml:ns:caldav");
            if (child == null)
            {
                child = SBXMLUtils.findElementByName(node, "text-match", "urn:ietf:params:xml:ns:caldav");
                if (child != null)
                {
                    FTextMatch = new TElCalDavTextMatchFilter(this);
                    // On failure FTextMatch stays assigned, so Destroy still frees it.
                    if (!FTextMatch.loadFromXML(child))
                        return result;
                }
                
            }
            else
                FIsNotDefined = true;
            // Also reached when there is no text-match element, so a bare named param-filter loads
            // successfully.
            result = true;
        }
        return result;
    }
    
    public boolean getIsNotDefined()
    {
        return FIsNotDefined;
    }
    
    public TElCalDavTextMatchFilter getTextMatch()
    {
        return FTextMatch;
    }
    
    public TElCalDavParamFilter()
    {
    }
    
    /**
     * Ignores c and always returns a new TElCalDavParamFilter for AParent.
     */
    public static TElCalDavParamFilter create__fpcvirtualclassmethod__(Class c,
            TElWebDAVFilter AParent)
    {
        return new TElCalDavParamFilter(AParent);
    }
    
    public static TElCalDavParamFilter create(Class c, TElWebDAVFilter AParent)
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
        
        public final TElCalDavParamFilter invoke(TElWebDAVFilter AParent)
        {
            Object[] args = new Object[1];
            args[0] = AParent;
            return (TElCalDavParamFilter)invokeObjectFunc(args);
        }
    }

}
