/*
 * Wraps a handler that receives a sender and a prepared TElXMLDecryptor and returns a
 * TElXMLDecryptor. It binds by name and types, from a TMethod, or from a Callback. invoke sends
 * both arguments through the inherited dispatch and casts what comes back.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.XMLSecurity.TElXMLDecryptor;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLXMLDecryptorPreparedEvent extends FpcBaseProcVarType {

    public TSBSAMLXMLDecryptorPreparedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLXMLDecryptorPreparedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLXMLDecryptorPreparedEvent()
    {
    }

    public final TElXMLDecryptor invoke(TObject Sender, TElXMLDecryptor Verifier)
    {
        // The null start value is always replaced by the cast result below.
        TElXMLDecryptor tmpResult = null;
        Object[] params = new Object[2];
        params[0] = Sender;
        params[1] = Verifier;
        // A null result passes through as null; a non-null result of another class makes the cast
        // throw ClassCastException.
        tmpResult = (TElXMLDecryptor) invokeObjectFunc(params);
        return tmpResult;
    }

    public static interface Callback {
        TElXMLDecryptor tsbsamlxmlDecryptorPreparedEventCallback(TObject Sender, TElXMLDecryptor Verifier);
    }

    public TSBSAMLXMLDecryptorPreparedEvent(Callback callback)
    {
        Class[] types = new Class[2];
        types[0] = TObject.class;
        types[1] = TElXMLDecryptor.class;

        FpcBaseProcVarType tmp = new FpcBaseProcVarType(callback, "tsbsamlxmlDecryptorPreparedEventCallback", types);
        // rewrite tmethod
        tmp.method.fpcDeepCopy(method);
    }
}
