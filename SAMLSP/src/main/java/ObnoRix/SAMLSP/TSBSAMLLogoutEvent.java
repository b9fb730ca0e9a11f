package ObnoRix.SAMLSP;

import ObnoRix.HTTPServer.TElHTTPServerResponseParams;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Method-pointer type for handlers that take a sender, an SP session and the HTTP response
 * parameters.
 */
public final class TSBSAMLLogoutEvent extends FpcBaseProcVarType
{

    public interface Callback
    {
        public void tsbsamlLogoutEventCallback( TObject Sender, TElSAMLSPSession Session, TElHTTPServerResponseParams ResponseParams );
    }

    /**
     * The method is looked up by this name and these parameter types, so both must match Callback
     * exactly.
     */
    public TSBSAMLLogoutEvent(Callback callback)
    {
        super();
        // bind the callback through a temporary proc var and copy its method into this one
        new FpcBaseProcVarType(callback, "tsbsamlLogoutEventCallback", new Class[] { TObject.class, TElSAMLSPSession.class, TElHTTPServerResponseParams.class }).method.fpcDeepCopy(method);
    }

    public TSBSAMLLogoutEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    public TSBSAMLLogoutEvent(TMethod m)
    {
        super(m);
    }

    public TSBSAMLLogoutEvent()
    {
        super();
    }

    public final void invoke(TObject Sender, TElSAMLSPSession Session, TElHTTPServerResponseParams ResponseParams)
    {
        // Arguments must keep the order of the bound types.
        invokeObjectFunc(new Object[] { Sender, Session, ResponseParams });
    }

}
