/*
 * Wraps a handler notified when a session opens on a connection. The handler is bound through a
 * Callback, a named method with its parameter classes, or a TMethod, and is then fired with the
 * sender and the connection through invoke.
 */
package ObnoRix.SSHServer;

import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHOpenSessionEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshOpenSessionEventCallback(TObject Sender, TElSSHTunnelConnection Connection);
    }

    public TSSHOpenSessionEvent(TSSHOpenSessionEvent.Callback callback)
    {
        super(callback, "tsshOpenSessionEventCallback", new Class[] {TObject.class, TElSSHTunnelConnection.class});
    }

    public TSSHOpenSessionEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHOpenSessionEvent(TMethod method)
    {
        super(method);
    }

    /**
     * Takes no target and leaves the superclass in the state its no-argument constructor sets.
     */
    public TSSHOpenSessionEvent()
    {
    }
 
    public final void invoke(TObject Sender, TElSSHTunnelConnection Connection)
    {
        Object[] methodParams = {
            Sender, Connection
        };
        this.invokeObjectFunc(methodParams);
    }

}
