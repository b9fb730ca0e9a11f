package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Procvar for a handler given the sender and the prepared XML as a String. invoke returns nothing
 * and Java strings are immutable, so a handler cannot hand back altered XML through this call.
 */
public final class TSBSAMLBindingXMLPreparedEvent extends FpcBaseProcVarType
{

    public TSBSAMLBindingXMLPreparedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLBindingXMLPreparedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLBindingXMLPreparedEvent()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final void invoke(TObject Sender, String XML) { Object[] args = new Object[2]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = XML; invokeObjectFunc(args); }; 

    public interface Callback
    {
        
        /**
         * Renaming this method also means changing the name string in the callback constructor.
         */
        void tsbsamlBindingXMLPreparedEventCallback(TObject Sender, String XML);
    } 

    public TSBSAMLBindingXMLPreparedEvent(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlBindingXMLPreparedEventCallback", new Class[]{TObject.class, String.class});
        bound.method.fpcDeepCopy(method);
    }

}
