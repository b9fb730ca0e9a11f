/*
 * Wraps a bound method that takes a sender, a URL and a signature algorithm name, and returns a
 * byte array. invoke packs the three arguments in declared order, calls invokeObjectFunc and casts
 * the result to byte[]. The cast always replaces the empty array that result starts with, so a
 * handler that returns null gives null rather than an empty array.
 */
package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLRedirectBinderSign extends FpcBaseProcVarType
{

    public TSBSAMLRedirectBinderSign(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLRedirectBinderSign(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLRedirectBinderSign()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final byte[] invoke(TObject Sender, String URL, String SignatureAlg) { byte[] result = new byte[0];Object[] args = new Object[3]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = URL; argsCopy[2] = SignatureAlg; result =(byte[]) invokeObjectFunc(args); return result;}; 

    public interface Callback
    {
        
        byte[] tsbsamlRedirectBinderSignCallback(TObject Sender, String URL, String SignatureAlg);
    } 

    /**
     * The temporary procvar is needed only as the source of the copy, and nothing keeps it after
     * the constructor returns.
     */
    public TSBSAMLRedirectBinderSign(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlRedirectBinderSignCallback", new Class[]{TObject.class, String.class, String.class});
        bound.method.fpcDeepCopy(method);
    }

}
