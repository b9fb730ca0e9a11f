/*
 * Wraps a handler called when a SAML status response has been received, passing the sender, the
 * response and a TSBBoolean named Accept. Handlers bind by name and types, from a TMethod, or from
 * a Callback. invoke forwards the three arguments in the same order the Callback constructor lists
 * their types.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLResponseReceivedEvent extends FpcBaseProcVarType {

    public TSBSAMLResponseReceivedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLResponseReceivedEvent(TMethod meth)
    {
        super(meth);
    }

    /**
     * The body is empty, so this constructor binds no handler; the base is left as its own
     * no-argument constructor sets it.
     */
    public TSBSAMLResponseReceivedEvent()
    {
    }

    public final void invoke(TObject Sender, TElSAMLStatusResponseType Response, TSBBoolean Accept)
    {
        Object[] params = new Object[3];
        params[0] = Sender;
        params[1] = Response;
        params[2] = Accept;
        invokeObjectFunc(params);
    }

    public static interface Callback {
        void tsbsamlResponseReceivedEventCallback(TObject Sender, TElSAMLStatusResponseType Response, TSBBoolean Accept);
    }

    public TSBSAMLResponseReceivedEvent(Callback callback)
    {
        Class[] types = new Class[3];
        types[0] = TObject.class;
        types[1] = TElSAMLStatusResponseType.class;
        types[2] = TSBBoolean.class;

        FpcBaseProcVarType tmp = new FpcBaseProcVarType(callback, "tsbsamlResponseReceivedEventCallback", types);
        // rewrite tmethod
        tmp.method.fpcDeepCopy(method);
    }
}
