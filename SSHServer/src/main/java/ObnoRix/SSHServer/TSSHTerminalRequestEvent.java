/*
 * Holds a bound handler for a terminal request, taking a sender, a tunnel connection, its terminal
 * info and a TSBBoolean accept value; the binding comes from an object and method name, a TMethod,
 * or a Callback, and invoke forwards all four arguments to it.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElTerminalInfo;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHTerminalRequestEvent extends FpcBaseProcVarType
{
    public TSSHTerminalRequestEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSSHTerminalRequestEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHTerminalRequestEvent()
    {
    }

    public static interface Callback
    {

        public abstract void tsshTerminalRequestEventCallback(TObject sender, TElSSHTunnelConnection connection, TElTerminalInfo info, TSBBoolean accept);
    }


    public final void invoke(TObject Sender, TElSSHTunnelConnection Connection, TElTerminalInfo Info, TSBBoolean Accept)
    {
        super.invokeObjectFunc(new Object[] {
            Sender, Connection, Info, Accept
        });
    }


    public TSSHTerminalRequestEvent(Callback _callback)
    {
        // Bind the callback through a temporary proc var and copy its method into this one
        new FpcBaseProcVarType(_callback, "tsshTerminalRequestEventCallback", new Class[] {
            TObject.class,
            TElSSHTunnelConnection.class,
            TElTerminalInfo.class,
            TSBBoolean.class
        }).method.fpcDeepCopy(super.method);
    }
}
