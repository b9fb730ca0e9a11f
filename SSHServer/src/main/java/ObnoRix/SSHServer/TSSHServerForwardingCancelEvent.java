/*
 * Wraps a handler told that a server forwarding on an address and port is cancelled. It receives
 * only the sender, the address and the port, with no connection object and no result holder.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHServerForwardingCancelEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshServerForwardingCancelEventCallback(TObject Sender, String Address, int Port);
    }

    public TSSHServerForwardingCancelEvent(TSSHServerForwardingCancelEvent.Callback callback)
    {
        // Port is given as int.class, the primitive type, matching the int parameter of the
        // Callback method.
        super(callback, "tsshServerForwardingCancelEventCallback", new Class[] {TObject.class, String.class, int.class});
    }

    public TSSHServerForwardingCancelEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHServerForwardingCancelEvent(TMethod method)
    {
        super(method);
    }

    public TSSHServerForwardingCancelEvent()
    {
    }
 
    public final void invoke(TObject Sender, String Address, int Port)
    {
        // Port is autoboxed to Integer when stored in this Object array.
        Object[] methodParams = {
            Sender, Address, Port
        };
        this.invokeObjectFunc(methodParams);
    }

}
