/*
 * Holds a bound method that receives a sender, a certificate validator and a certificate, and
 * returns a validator. It can be built from a Callback, from a TMethod, or from an object plus a
 * method name and parameter types. invoke packs its three arguments into an Object array in
 * declared order and passes it to invokeObjectFunc. It then casts the result back to
 * TElX509CertificateValidator, so a handler that returns null yields null.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLCertValidatorPreparedEvent extends FpcBaseProcVarType
{

    public TSBSAMLCertValidatorPreparedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLCertValidatorPreparedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLCertValidatorPreparedEvent()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final TElX509CertificateValidator invoke(TObject Sender, TElX509CertificateValidator CertValidator, TElX509Certificate Cert) { TElX509CertificateValidator result = null;Object[] args = new Object[3]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = CertValidator; argsCopy[2] = Cert; result =(TElX509CertificateValidator) invokeObjectFunc(args); return result;}; 

    public interface Callback
    {
        
        /**
         * The parameter order here must match the Class array passed in the Callback constructor,
         * since the binding is made from this name and those types.
         */
        TElX509CertificateValidator tsbsamlCertValidatorPreparedEventCallback(TObject Sender, TElX509CertificateValidator CertValidator, TElX509Certificate Cert);
    } 

    public TSBSAMLCertValidatorPreparedEvent(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlCertValidatorPreparedEventCallback", new Class[]{TObject.class, TElX509CertificateValidator.class, TElX509Certificate.class});
        bound.method.fpcDeepCopy(method);
    }

}
