/*
 * Wraps a handler that runs once a SAML status response has been prepared, taking the sender and
 * that response. It binds by name and argument types, from an existing TMethod, or from a
 * Callback. invoke forwards both arguments through the inherited dispatch and returns nothing.
 */
package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLResponsePreparedEvent extends FpcBaseProcVarType {

    public TSBSAMLResponsePreparedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLResponsePreparedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLResponsePreparedEvent()
    {
    }

    public final void invoke(TObject Sender, TElSAMLStatusResponseType Request)
    {
        Object[] params = new Object[2];
        params[0] = Sender;
        params[1] = Request;
        invokeObjectFunc(params);
    }

    public static interface Callback {
        void tsbsamlResponsePreparedEventCallback(TObject Sender, TElSAMLStatusResponseType Request);
    }

    public TSBSAMLResponsePreparedEvent(Callback callback)
    {
        Class[] types = new Class[2];
        types[0] = TObject.class;
        types[1] = TElSAMLStatusResponseType.class;

        // The temporary only resolves the callback's method from this name and the two types; no
        // reference to it is kept once its method has been copied.
        FpcBaseProcVarType tmp = new FpcBaseProcVarType(callback, "tsbsamlResponsePreparedEventCallback", types);
        // rewrite tmethod
        tmp.method.fpcDeepCopy(method);
    }
}
