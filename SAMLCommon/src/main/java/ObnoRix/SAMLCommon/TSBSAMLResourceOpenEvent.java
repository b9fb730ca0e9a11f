package ObnoRix.SAMLCommon;

import ObnoRix.Base.TSBObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Procvar whose handler gets the sender, a URL String and a TSBObject Handle. Open takes Handle as
 * TSBObject while Close and Read take a plain Object, so a handler must not assume one type across
 * these events.
 */
public final class TSBSAMLResourceOpenEvent extends FpcBaseProcVarType
{

    public TSBSAMLResourceOpenEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLResourceOpenEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLResourceOpenEvent()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final void invoke(TObject Sender, String URL, TSBObject Handle) { Object[] args = new Object[3]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = URL; argsCopy[2] = Handle; invokeObjectFunc(args); }; 

    public interface Callback
    {
        
        void tsbsamlResourceOpenEventCallback(TObject Sender, String URL, TSBObject Handle);
    } 

    public TSBSAMLResourceOpenEvent(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlResourceOpenEventCallback", new Class[]{TObject.class, String.class, TSBObject.class});
        bound.method.fpcDeepCopy(method);
    }

}
