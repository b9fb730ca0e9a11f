/*
 * Wraps a handler notified when a server forwarding channel opens on a connection. It has the same
 * two-argument shape as the session and shell events but is a distinct type, so it cannot be
 * stored where one of those is expected.
 */
package ObnoRix.SSHServer;

import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHOpenServerForwardingEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshOpenServerForwardingEventCallback(TObject Sender, TElSSHTunnelConnection Connection);
    }

    public TSSHOpenServerForwardingEvent(TSSHOpenServerForwardingEvent.Callback callback)
    {
        super(callback, "tsshOpenServerForwardingEventCallback", new Class[] {TObject.class, TElSSHTunnelConnection.class});
    }

    public TSSHOpenServerForwardingEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHOpenServerForwardingEvent(TMethod method)
    {
        super(method);
    }

    public TSSHOpenServerForwardingEvent()
    {
    }
 
    /**
     * Only the sender and the connection are carried, with no Accept holder, so the handler cannot
     * refuse through this call.
     */
    public final void invoke(TObject Sender, TElSSHTunnelConnection Connection)
    {
        Object[] methodParams = {
            Sender, Connection
        };
        this.invokeObjectFunc(methodParams);
    }

}
