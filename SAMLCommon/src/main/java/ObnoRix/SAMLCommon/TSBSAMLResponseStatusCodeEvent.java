/*
 * Wraps a handler that takes a sender, a SAML status code, an error message and a DestroySession
 * flag, the last three as TSBInteger, TSBString and TSBBoolean. It binds by name and argument
 * types, from an existing TMethod, or from a Callback whose single method matches that list.
 * invoke places the four arguments into an array in that order and hands it to the inherited
 * dispatch.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLResponseStatusCodeEvent extends FpcBaseProcVarType {

    public TSBSAMLResponseStatusCodeEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLResponseStatusCodeEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLResponseStatusCodeEvent()
    {
    }

    public final void invoke(TObject Sender, TSBInteger StatusCode, TSBString ErrorMessage, TSBBoolean DestroySession)
    {
        Object[] params = new Object[4];
        params[0] = Sender;
        params[1] = StatusCode;
        params[2] = ErrorMessage;
        params[3] = DestroySession;
        invokeObjectFunc(params);
    }

    public static interface Callback {
        void tsbsamlResponseStatusCodeEventCallback(TObject Sender, TSBInteger StatusCode, TSBString ErrorMessage, TSBBoolean DestroySession);
    }

    public TSBSAMLResponseStatusCodeEvent(Callback callback)
    {
        // The type order here, Integer then String then Boolean after the sender, must stay
        // aligned with the params order in invoke.
        Class[] types = new Class[4];
        types[0] = TObject.class;
        types[1] = TSBInteger.class;
        types[2] = TSBString.class;
        types[3] = TSBBoolean.class;

        FpcBaseProcVarType tmp = new FpcBaseProcVarType(callback, "tsbsamlResponseStatusCodeEventCallback", types);
        // rewrite tmethod
        tmp.method.fpcDeepCopy(method);
    }
}
