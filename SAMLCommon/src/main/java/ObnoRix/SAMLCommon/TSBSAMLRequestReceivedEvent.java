/*
 * Wraps a bound method that is called with a sender, a request object and a TSBBoolean, and
 * returns nothing. invoke packs the three arguments in declared order and passes them to
 * invokeObjectFunc. Accept goes to the handler as the caller's own object, so whatever the handler
 * sets on it can be read back by the caller through the same reference.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLRequestReceivedEvent extends FpcBaseProcVarType
{

    public TSBSAMLRequestReceivedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    /**
     * Wraps an existing method reference instead of building one from a name and parameter types.
     */
    public TSBSAMLRequestReceivedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLRequestReceivedEvent()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final void invoke(TObject Sender, TElSAMLRequestAbstractType Request, TSBBoolean Accept) { Object[] args = new Object[3]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = Request; argsCopy[2] = Accept; invokeObjectFunc(args); }; 

    public interface Callback
    {
        
        void tsbsamlRequestReceivedEventCallback(TObject Sender, TElSAMLRequestAbstractType Request, TSBBoolean Accept);
    } 

    public TSBSAMLRequestReceivedEvent(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlRequestReceivedEventCallback", new Class[]{TObject.class, TElSAMLRequestAbstractType.class, TSBBoolean.class});
        bound.method.fpcDeepCopy(method);
    }

}
