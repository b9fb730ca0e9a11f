/*
 * Wraps a handler for a SAML responder error so that it can be called with a sender, a status
 * element, a status code and a redirect location. A handler is bound in one of three ways: by name
 * and argument types, from an existing TMethod, or from a Callback. invoke packs the four
 * arguments into an array for the inherited dispatch and returns nothing.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLResponderErrorEvent extends FpcBaseProcVarType {

    public TSBSAMLResponderErrorEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLResponderErrorEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLResponderErrorEvent()
    {
    }

    public final void invoke(TObject Sender, TElSAMLStatusElement Status, TSBInteger StatusCode, TSBString RedirectLocation)
    {
        // Array slots follow the order of the types array in the Callback constructor, so
        // reordering one without the other breaks the match between arguments and declared types.
        Object[] params = new Object[4];
        params[0] = Sender;
        params[1] = Status;
        params[2] = StatusCode;
        params[3] = RedirectLocation;
        invokeObjectFunc(params);
    }

    public static interface Callback {
        void tsbsamlResponderErrorEventCallback(TObject Sender, TElSAMLStatusElement Status, TSBInteger StatusCode, TSBString RedirectLocation);
    }

    public TSBSAMLResponderErrorEvent(Callback callback)
    {
        Class[] types = new Class[4];
        types[0] = TObject.class;
        types[1] = TElSAMLStatusElement.class;
        types[2] = TSBInteger.class;
        types[3] = TSBString.class;

        FpcBaseProcVarType tmp = new FpcBaseProcVarType(callback, "tsbsamlResponderErrorEventCallback", types);
        // rewrite tmethod
        tmp.method.fpcDeepCopy(method);
    }
}
