/*
 * Wraps a handler that receives a sender and a prepared TElXMLEncryptor and returns a
 * TElXMLEncryptor. It binds by name and types, from an existing TMethod, or from a Callback.
 * invoke sends both arguments through the inherited dispatch and casts the returned object back to
 * the encryptor type.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.XMLSecurity.TElXMLEncryptor;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLXMLEncryptorPreparedEvent extends FpcBaseProcVarType {

    public TSBSAMLXMLEncryptorPreparedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLXMLEncryptorPreparedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLXMLEncryptorPreparedEvent()
    {
    }

    public final TElXMLEncryptor invoke(TObject Sender, TElXMLEncryptor Verifier)
    {
        TElXMLEncryptor tmpResult = null;
        Object[] params = new Object[2];
        params[0] = Sender;
        params[1] = Verifier;
        // A null result stays null, while an object of any other class makes this cast throw
        // ClassCastException.
        tmpResult = (TElXMLEncryptor) invokeObjectFunc(params);
        return tmpResult;
    }

    public static interface Callback {
        TElXMLEncryptor tsbsamlxmlEncryptorPreparedEventCallback(TObject Sender, TElXMLEncryptor Verifier);
    }

    public TSBSAMLXMLEncryptorPreparedEvent(Callback callback)
    {
        Class[] types = new Class[2];
        types[0] = TObject.class;
        types[1] = TElXMLEncryptor.class;

        // The name and the two-entry types array must match the Callback method exactly, or the
        // temporary cannot resolve the method to copy.
        FpcBaseProcVarType tmp = new FpcBaseProcVarType(callback, "tsbsamlxmlEncryptorPreparedEventCallback", types);
        // rewrite tmethod
        tmp.method.fpcDeepCopy(method);
    }
}
