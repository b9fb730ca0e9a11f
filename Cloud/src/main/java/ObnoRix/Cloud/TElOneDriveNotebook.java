/*
 * Represents a notebook as a TElOneDriveFile subclass that adds no state of its own; only
 * construction differs. The static create takes a class reference and constructs through the
 * create__fpcvirtualclassmethod__ method reached from that class. Passing a subclass that declares
 * its own method of that name can therefore yield that subclass's construction.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * OneDrive notebook
 */
public class TElOneDriveNotebook extends TElOneDriveFile
{
    public static TElOneDriveNotebook create__fpcvirtualclassmethod__(Class fpcvirtselfclass, TElOneDriveDataStorage AStorage)
    {
        TElOneDriveNotebook result = null;
        
        result = new TElOneDriveNotebook(AStorage);
        return result;
    }
    
    private final static class VirtualClassMethodPv extends FpcBaseProcVarType
    {
        public VirtualClassMethodPv(Object inst, String methodName, Class ... argclss)
        {
            super(inst, methodName, argclss);
        }
        
        public VirtualClassMethodPv(TMethod meth)
        {
            super(meth);
        }
        
        public VirtualClassMethodPv()
        {
            super();
        }
        
        public final TElOneDriveNotebook invoke(TElOneDriveDataStorage AStorage)
        {
            TElOneDriveNotebook result = null;
            
            result = (TElOneDriveNotebook)this.invokeObjectFunc(new Object[] { AStorage });
            return result;
        }
    }
    
    public static TElOneDriveNotebook create(Class fpcvirtselfclass, TElOneDriveDataStorage AStorage)
    {
        TElOneDriveNotebook result = null;
        
        // pv starts empty and receives a deep copy of a callable bound to fpcvirtselfclass, the
        // method name and the parameter types Class and TElOneDriveDataStorage. invoke then calls
        // it with AStorage and casts the result to TElOneDriveNotebook.
        final VirtualClassMethodPv pv = new VirtualClassMethodPv();
        new VirtualClassMethodPv(fpcvirtselfclass, "create__fpcvirtualclassmethod__", Class.class, TElOneDriveDataStorage.class).fpcDeepCopy(pv);
        result = pv.invoke(AStorage);
        return result;
    }
    
    public TElOneDriveNotebook(TElOneDriveDataStorage AStorage)
    {
        super(AStorage);
    }
    
    public TElOneDriveNotebook()
    {
        
    }
}
