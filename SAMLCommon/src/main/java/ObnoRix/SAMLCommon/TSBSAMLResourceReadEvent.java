/*
 * Wraps a bound method that takes a sender, an untyped handle, a byte buffer and a TSBInteger, and
 * returns nothing. invoke packs the four arguments in declared order and calls invokeObjectFunc.
 * Buf and Size are passed as the caller's own array and object, so bytes the handler writes into
 * Buf and changes it makes to Size are seen by the caller.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLResourceReadEvent extends FpcBaseProcVarType
{

    public TSBSAMLResourceReadEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLResourceReadEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLResourceReadEvent()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final void invoke(TObject Sender, Object Handle, byte[] Buf, TSBInteger Size) { Object[] args = new Object[4]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = Handle; argsCopy[2] = Buf; argsCopy[3] = Size; invokeObjectFunc(args); }; 

    public interface Callback
    {
        
        void tsbsamlResourceReadEventCallback(TObject Sender, Object Handle, byte[] Buf, TSBInteger Size);
    } 

    /**
     * Handle is bound as Object.class, so a handle of any object type passes through to the
     * handler.
     */
    public TSBSAMLResourceReadEvent(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlResourceReadEventCallback", new Class[]{TObject.class, Object.class, byte[].class, TSBInteger.class});
        bound.method.fpcDeepCopy(method);
    }

}
