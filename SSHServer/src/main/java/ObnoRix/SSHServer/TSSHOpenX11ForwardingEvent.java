/*
 * Wraps a handler fired when X11 forwarding opens on a connection, passing the sender, the
 * connection and the originating address and port. TSSHBeforeOpenX11ForwardingEvent lacks the
 * connection argument and adds an Accept holder instead.
 */
package ObnoRix.SSHServer;

import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHOpenX11ForwardingEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshOpenX11ForwardingEventCallback(TObject Sender, TElSSHTunnelConnection Connection, String OrigIP, int OrigPort);
    }

    public TSSHOpenX11ForwardingEvent(TSSHOpenX11ForwardingEvent.Callback callback)
    {
        // OrigPort is declared as int.class, and invoke boxes the int into an Integer when it
        // builds the argument array.
        super(callback, "tsshOpenX11ForwardingEventCallback", new Class[] {TObject.class, TElSSHTunnelConnection.class, String.class, int.class});
    }
    
    public TSSHOpenX11ForwardingEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHOpenX11ForwardingEvent(TMethod method)
    {
        super(method);
    }

    public TSSHOpenX11ForwardingEvent()
    {
    }
 
    public final void invoke(TObject Sender, TElSSHTunnelConnection Connection, String OrigIP, int OrigPort)
    {
        // The order here must follow the four classes listed in the Callback constructor.
        Object[] methodParams = {
            Sender, Connection, OrigIP, OrigPort
        };
        this.invokeObjectFunc(methodParams);
    }

}
