/*
 * Wraps a bound method that takes a sender, a URL, an algorithm name and a signature byte array,
 * and returns a boolean. invoke packs the four arguments in declared order and calls
 * invokeObjectFunc. It then casts the result to Boolean and unboxes it into the primitive result,
 * so a null result from the call throws NullPointerException.
 */
package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLRedirectBinderVerify extends FpcBaseProcVarType
{

    public TSBSAMLRedirectBinderVerify(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLRedirectBinderVerify(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLRedirectBinderVerify()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final boolean invoke(TObject Sender, String URL, String SignatureAlg, byte[] Signature) { boolean result = false;Object[] args = new Object[4]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = URL; argsCopy[2] = SignatureAlg; argsCopy[3] = Signature; result =(Boolean) invokeObjectFunc(args); return result;}; 

    public interface Callback
    {
        
        boolean tsbsamlRedirectBinderVerifyCallback(TObject Sender, String URL, String SignatureAlg, byte[] Signature);
    } 

    /**
     * Signature is given as byte[].class here, which matches the byte array parameter of the
     * Callback method.
     */
    public TSBSAMLRedirectBinderVerify(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlRedirectBinderVerifyCallback", new Class[]{TObject.class, String.class, String.class, byte[].class});
        bound.method.fpcDeepCopy(method);
    }

}
