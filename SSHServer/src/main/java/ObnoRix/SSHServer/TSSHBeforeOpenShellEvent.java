/*
 * Wraps a handler that decides whether a shell may open on a tunnel connection, so it can be
 * stored and fired as a FpcBaseProcVarType. A constructor binds the target, and invoke then passes
 * it the sender, the connection and the Accept holder.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHBeforeOpenShellEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshBeforeOpenShellEventCallback(TObject Sender, TElSSHTunnelConnection Connection, TSBBoolean Accept);
    }

    public TSSHBeforeOpenShellEvent(TSSHBeforeOpenShellEvent.Callback callback)
    {
        // The name string and the class array must match the Callback method's name and parameter
        // list exactly, in the same order.
        super(callback, "tsshBeforeOpenShellEventCallback", new Class[] {TObject.class, TElSSHTunnelConnection.class, TSBBoolean.class});
    }    

    public TSSHBeforeOpenShellEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHBeforeOpenShellEvent(TMethod method)
    {
        super(method);
    }

    public TSSHBeforeOpenShellEvent()
    {
    }
 
    public final void invoke(TObject Sender, TElSSHTunnelConnection Connection, TSBBoolean Accept)
    {
        // Accept goes in as the caller's own reference, so anything the handler sets on it is
        // visible once invoke returns.
        Object[] methodParams = {
            Sender, Connection, Accept
        };
        this.invokeObjectFunc(methodParams);
    }

}
