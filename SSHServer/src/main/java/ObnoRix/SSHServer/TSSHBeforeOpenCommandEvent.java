/*
 * Wraps a bindable method reference for handlers given a tunnel connection and a command string.
 * invoke passes the sender, a TElSSHTunnelConnection, the command and a TSBBoolean to
 * invokeObjectFunc as a four-element array.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHBeforeOpenCommandEvent extends FpcBaseProcVarType
{
    public TSSHBeforeOpenCommandEvent(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSSHBeforeOpenCommandEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHBeforeOpenCommandEvent() {
    }

    public final void invoke(TObject Sender, TElSSHTunnelConnection Connection, String Command, TSBBoolean Accept)
    {
        Object args[] = new Object[4];
        args[0] = Sender;
        args[1] = Connection;
        args[2] = Command;
        args[3] = Accept;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsshBeforeOpenCommandEventCallback(TObject Sender, TElSSHTunnelConnection Connection, String Command, TSBBoolean Accept);
    }

    public TSSHBeforeOpenCommandEvent(Callback intf ) {
        // The name and classes must match the Callback method exactly. The args array in invoke
        // follows the same order: sender, connection, command, then the accept flag.
        super(intf, "tsshBeforeOpenCommandEventCallback",
          new Class[] {
                TObject.class,
                TElSSHTunnelConnection.class,
                String.class,
                TSBBoolean.class
          });
    }
}
