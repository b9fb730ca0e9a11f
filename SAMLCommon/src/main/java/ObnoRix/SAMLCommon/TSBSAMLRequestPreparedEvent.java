package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Procvar for a handler given the sender and a TElSAMLRequestAbstractType. invoke ignores
 * invokeObjectFunc's result, so any handler change must be made on Request itself.
 */
public final class TSBSAMLRequestPreparedEvent extends FpcBaseProcVarType
{

    public TSBSAMLRequestPreparedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLRequestPreparedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLRequestPreparedEvent()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final void invoke(TObject Sender, TElSAMLRequestAbstractType Request) { Object[] args = new Object[2]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = Request; invokeObjectFunc(args); }; 

    public interface Callback
    {
        
        /**
         * Must match the name string and Class array, TObject then TElSAMLRequestAbstractType, in
         * the callback constructor.
         */
        void tsbsamlRequestPreparedEventCallback(TObject Sender, TElSAMLRequestAbstractType Request);
    } 

    public TSBSAMLRequestPreparedEvent(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlRequestPreparedEventCallback", new Class[]{TObject.class, TElSAMLRequestAbstractType.class});
        bound.method.fpcDeepCopy(method);
    }

}
