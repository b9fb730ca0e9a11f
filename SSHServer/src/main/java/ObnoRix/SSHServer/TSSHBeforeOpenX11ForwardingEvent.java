/*
 * Wraps a handler asked before X11 forwarding opens. invoke hands it the sender, the originating
 * address and port, and an Accept holder; unlike TSSHOpenX11ForwardingEvent, the call carries no
 * connection object.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHBeforeOpenX11ForwardingEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshBeforeOpenX11ForwardingEventCallback(TObject Sender, String OrigIP, int OrigPort, TSBBoolean Accept);
    }

    public TSSHBeforeOpenX11ForwardingEvent(TSSHBeforeOpenX11ForwardingEvent.Callback callback)
    {
        // The port is declared as the primitive int.class. invoke places it in an Object array,
        // where Java autoboxes it to Integer.
        super(callback, "tsshBeforeOpenX11ForwardingEventCallback", new Class[] {TObject.class, String.class, int.class, TSBBoolean.class});
    }

    public TSSHBeforeOpenX11ForwardingEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHBeforeOpenX11ForwardingEvent(TMethod method)
    {
        super(method);
    }

    public TSSHBeforeOpenX11ForwardingEvent()
    {
    }
 
    public final void invoke(TObject Sender, String OrigIP, int OrigPort, TSBBoolean Accept)
    {
        Object[] methodParams = {
            Sender, OrigIP, OrigPort, Accept
        };
        this.invokeObjectFunc(methodParams);
    }

}
