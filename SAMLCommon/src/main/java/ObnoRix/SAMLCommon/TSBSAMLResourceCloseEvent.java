package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Procvar whose handler gets the sender and Handle as a plain Object. The Class array binds
 * Object.class, so the handler method must declare Object, not a narrower type.
 */
public final class TSBSAMLResourceCloseEvent extends FpcBaseProcVarType
{

    public TSBSAMLResourceCloseEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLResourceCloseEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLResourceCloseEvent()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final void invoke(TObject Sender, Object Handle) { Object[] args = new Object[2]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = Handle; invokeObjectFunc(args); }; 

    public interface Callback
    {
        
        void tsbsamlResourceCloseEventCallback(TObject Sender, Object Handle);
    } 

    public TSBSAMLResourceCloseEvent(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlResourceCloseEventCallback", new Class[]{TObject.class, Object.class});
        bound.method.fpcDeepCopy(method);
    }

}
