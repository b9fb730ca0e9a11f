/*
 * Wraps a session handler, which takes a sender and a SAML IdP session, as a procedure-variable
 * object. The Callback constructor binds the interface method by its name and two parameter
 * classes, and invoke forwards both arguments in that order.
 */
package ObnoRix.SAMLIDP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLSessionEvent extends FpcBaseProcVarType
{

    public interface Callback
    {
        public void tsbsamlSessionEventCallback( TObject Sender, TElSAMLIDPSession Session );
    }

    public TSBSAMLSessionEvent(Callback callback)
    {
        super();
        // bind the callback through a temporary proc var and copy its method into this one
        new FpcBaseProcVarType(callback, "tsbsamlSessionEventCallback", new Class[] { TObject.class, TElSAMLIDPSession.class }).method.fpcDeepCopy(method);
    }

    public TSBSAMLSessionEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    public TSBSAMLSessionEvent(TMethod m)
    {
        super(m);
    }

    /**
     * Creates the wrapper with no target bound. The Callback constructor starts the same way
     * before it copies a method in.
     */
    public TSBSAMLSessionEvent()
    {
        super();
    }

    public final void invoke(TObject Sender, TElSAMLIDPSession Session)
    {
        invokeObjectFunc(new Object[] { Sender, Session });
    }

}
