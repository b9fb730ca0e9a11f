/*
 * Wraps a handler that receives a sender and a prepared TElXMLVerifier and returns a
 * TElXMLVerifier. It binds by name and types, from a TMethod, or from a Callback. invoke places
 * both arguments in an array for the inherited dispatch and casts the result back to the verifier
 * type.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.XMLSecurity.TElXMLVerifier;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLXMLVerifierPreparedEvent extends FpcBaseProcVarType {

    public TSBSAMLXMLVerifierPreparedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLXMLVerifierPreparedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLXMLVerifierPreparedEvent()
    {
    }

    /**
     * Callers get back whatever verifier the handler returns, not necessarily the Verifier
     * argument.
     */
    public final TElXMLVerifier invoke(TObject Sender, TElXMLVerifier Verifier)
    {
        TElXMLVerifier tmpResult = null;
        Object[] params = new Object[2];
        params[0] = Sender;
        params[1] = Verifier;
        // A null result passes through unchanged; a non-null result of another class makes the
        // cast throw ClassCastException.
        tmpResult = (TElXMLVerifier) invokeObjectFunc(params);
        return tmpResult;
    }

    public static interface Callback {
        TElXMLVerifier tsbsamlxmlVerifierPreparedEventCallback(TObject Sender, TElXMLVerifier Verifier);
    }

    public TSBSAMLXMLVerifierPreparedEvent(Callback callback)
    {
        Class[] types = new Class[2];
        types[0] = TObject.class;
        types[1] = TElXMLVerifier.class;

        // The name must equal the Callback method name and the types must match its parameters, or
        // the temporary cannot resolve the method that is then copied.
        FpcBaseProcVarType tmp = new FpcBaseProcVarType(callback, "tsbsamlxmlVerifierPreparedEventCallback", types);
        // rewrite tmethod
        tmp.method.fpcDeepCopy(method);
    }
}
