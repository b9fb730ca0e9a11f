/*
 * Wraps a handler fired when a subsystem opens on a connection. A constructor binds the target,
 * and invoke passes it the sender, the connection and the subsystem name.
 */
package ObnoRix.SSHServer;

import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHOpenSubsystemEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshOpenSubsystemEventCallback(TObject Sender, TElSSHTunnelConnection Connection, String Subsystem);
    }

    public TSSHOpenSubsystemEvent(TSSHOpenSubsystemEvent.Callback callback)
    {
        // Connection precedes Subsystem in this list, whereas TSSHBeforeOpenSubsystemEvent puts
        // the name first, so a method written for one does not fit the other.
        super(callback, "tsshOpenSubsystemEventCallback", new Class[] {TObject.class, TElSSHTunnelConnection.class, String.class});
    }

    public TSSHOpenSubsystemEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHOpenSubsystemEvent(TMethod method)
    {
        super(method);
    }

    public TSSHOpenSubsystemEvent()
    {
    }
 
    public final void invoke(TObject Sender, TElSSHTunnelConnection Connection, String Subsystem)
    {
        // The array repeats the order declared in the class list, and a mismatch between the two
        // would only show when invoke runs.
        Object[] methodParams = {
            Sender, Connection, Subsystem
        };
        this.invokeObjectFunc(methodParams);
    }

}
