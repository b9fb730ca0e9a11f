/*
 * Builds a CardDAV text-match filter on top of the WebDAV text-match filter, giving it Unicode
 * collation and the CardDAV XML namespace when built with a parent. The static create binds the
 * method named create__fpcvirtualclassmethod__ on a chosen class through a procedure-variable
 * wrapper, deep-copies that binding into a fresh holder and calls it with the parent.
 */
package ObnoRix.DAVCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElCardDavTextMatchFilter extends TElWebDAVTextMatchFilter
{

    public TElCardDavTextMatchFilter(TElWebDAVFilter Parent)
    {
        super(Parent);
        // Assigned after super(Parent), so these values replace any the base constructor set.
        FCollation = TSBWebDAVFilterTextMatchCollation.wdfcUnicode;
        FNS = "urn:ietf:params:xml:ns:carddav";
    }
    
    public void Destroy()
    {
        super.Destroy();
    }

    /**
     * Leaves collation and namespace unassigned, unlike the parent constructor.
     */
    public TElCardDavTextMatchFilter()
    {
        
    }

    public static TElCardDavTextMatchFilter create__fpcvirtualclassmethod__(Class clazz, TElWebDAVFilter Parent) { return new TElCardDavTextMatchFilter(Parent); }
    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
    {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public VirtualClassMethodProcVar(TMethod meth)
        {
            super(meth);
        }
        
        public VirtualClassMethodProcVar()
        {
            
        }

        public final TElCardDavTextMatchFilter invoke(TElWebDAVFilter Parent)
        {
            TElCardDavTextMatchFilter result = null;
            Object[] args = new Object[1];
            args[0] = Parent;
            // The cast throws ClassCastException if the bound method returns another type.
            result = (TElCardDavTextMatchFilter)invokeObjectFunc(args);
            return result;            
        }
        
    }
    
    // Dispatches to the virtual class constructor of the given class by name
    public static TElCardDavTextMatchFilter create(Class clazz, TElWebDAVFilter Parent)
    {
        TElCardDavTextMatchFilter result = null;
        VirtualClassMethodProcVar createVirtual_ = new VirtualClassMethodProcVar();
        VirtualClassMethodProcVar.class.
        	<VirtualClassMethodProcVar>cast(new VirtualClassMethodProcVar(clazz, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TElWebDAVFilter.class})).fpcDeepCopy(createVirtual_);
        result = createVirtual_.invoke(Parent);
        return result;
    }    
}
