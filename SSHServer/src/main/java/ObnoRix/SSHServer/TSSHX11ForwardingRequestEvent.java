/*
 * Holds a bound handler for an X11 forwarding request, taking a sender, a single-connection flag,
 * the authentication protocol and cookie strings, a screen number and a TSBBoolean accept value;
 * invoke forwards all six to whatever was bound through an object and method name, a TMethod, or a
 * Callback.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHX11ForwardingRequestEvent extends FpcBaseProcVarType
{
    public TSSHX11ForwardingRequestEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSSHX11ForwardingRequestEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHX11ForwardingRequestEvent()
    {
    }

    public static interface Callback
    {

        public abstract void tsshx11ForwardingRequestEventCallback(TObject sender, boolean singleConnection, String authProtocol, String authCookie, int screenNumber, TSBBoolean accept);
    }


    public final void invoke(TObject Sender, boolean SingleConnection, String AuthProtocol, String AuthCookie, int ScreenNumber, TSBBoolean Accept)
    {
        // SingleConnection and ScreenNumber are boxed to Boolean and Integer in the Object array,
        // whose order matches the Callback parameters.
        super.invokeObjectFunc(new Object[] {
            Sender, SingleConnection, AuthProtocol, AuthCookie, ScreenNumber, Accept
        });
    }


    public TSSHX11ForwardingRequestEvent(Callback _callback)
    {
        // Bind the callback through a temporary proc var and copy its method into this one
        new FpcBaseProcVarType(_callback, "tsshx11ForwardingRequestEventCallback", new Class[] {
            TObject.class,
            boolean.class,
            String.class,
            String.class,
            int.class,
            TSBBoolean.class
        }).method.fpcDeepCopy(super.method);
    }
}
