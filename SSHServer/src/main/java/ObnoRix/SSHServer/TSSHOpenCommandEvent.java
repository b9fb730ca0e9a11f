/*
 * Wraps a handler fired when a command is to run on a connection. A constructor binds the target,
 * and invoke passes the sender, the connection and the command text in that order.
 */
package ObnoRix.SSHServer;

import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHOpenCommandEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshOpenCommandEventCallback(TObject Sender, TElSSHTunnelConnection Connection, String Command);
    }

    public TSSHOpenCommandEvent(TSSHOpenCommandEvent.Callback callback)
    {
        // Keep this name and class list in step with Callback. Renaming the interface method
        // without changing this string leaves the two out of match.
        super(callback, "tsshOpenCommandEventCallback", new Class[] {TObject.class, TElSSHTunnelConnection.class, String.class});
    }

    public TSSHOpenCommandEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHOpenCommandEvent(TMethod method)
    {
        super(method);
    }

    public TSSHOpenCommandEvent()
    {
    }
 
    public final void invoke(TObject Sender, TElSSHTunnelConnection Connection, String Command)
    {
        // Command is last here, matching the third class in the array above.
        Object[] methodParams = {
            Sender, Connection, Command
        };
        this.invokeObjectFunc(methodParams);
    }

}
