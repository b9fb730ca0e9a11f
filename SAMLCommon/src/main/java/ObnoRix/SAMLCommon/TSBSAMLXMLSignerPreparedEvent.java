/*
 * Wraps a handler that receives a sender and a prepared TElXMLSigner and returns a TElXMLSigner.
 * It binds by name and argument types, from an existing TMethod, or from a Callback. invoke packs
 * the sender and signer into an array, dispatches it and casts the result.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.XMLSecurity.TElXMLSigner;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLXMLSignerPreparedEvent extends FpcBaseProcVarType {

    public TSBSAMLXMLSignerPreparedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLXMLSignerPreparedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLXMLSignerPreparedEvent()
    {
    }

    public final TElXMLSigner invoke(TObject Sender, TElXMLSigner Signer)
    {
        TElXMLSigner tmpResult = null;
        Object[] params = new Object[2];
        params[0] = Sender;
        params[1] = Signer;
        // Callers get the handler's returned signer, which need not be the one passed in; null
        // stays null, and any other class fails the cast.
        tmpResult = (TElXMLSigner) invokeObjectFunc(params);
        return tmpResult;
    }

    public static interface Callback {
        TElXMLSigner tsbsamlxmlSignerPreparedEventCallback(TObject Sender, TElXMLSigner Signer);
    }

    /**
     * Builds a two-entry type list matching the Callback method, resolves it through a temporary
     * wrapper, then deep-copies the resolved method into this instance.
     */
    public TSBSAMLXMLSignerPreparedEvent(Callback callback)
    {
        Class[] types = new Class[2];
        types[0] = TObject.class;
        types[1] = TElXMLSigner.class;

        FpcBaseProcVarType tmp = new FpcBaseProcVarType(callback, "tsbsamlxmlSignerPreparedEventCallback", types);
        // rewrite tmethod
        tmp.method.fpcDeepCopy(method);
    }
}
