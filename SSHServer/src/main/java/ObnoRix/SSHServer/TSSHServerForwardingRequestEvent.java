/*
 * Wraps a handler asked whether to accept a server forwarding request on an address and port.
 * Besides Accept it receives a RealPort holder, and both objects are passed by reference, so the
 * caller can read what the handler left in them after invoke returns.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHServerForwardingRequestEvent extends FpcBaseProcVarType
{
    public interface Callback {
        public void tsshServerForwardingRequestEventCallback(TObject Sender, String Address, int Port, TSBBoolean Accept, TSBInteger RealPort);
    }

    public TSSHServerForwardingRequestEvent(TSSHServerForwardingRequestEvent.Callback callback)
    {
        // Lists five classes in the order of the Callback parameters, with the port as primitive
        // int and the two holders as their own types.
        super(callback, "tsshServerForwardingRequestEventCallback", new Class[] {TObject.class, String.class, int.class, TSBBoolean.class, TSBInteger.class});
    }
   
    public TSSHServerForwardingRequestEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHServerForwardingRequestEvent(TMethod method)
    {
        super(method);
    }

    public TSSHServerForwardingRequestEvent()
    {
    }
 
    public final void invoke(TObject Sender, String Address, int Port, TSBBoolean Accept, TSBInteger RealPort)
    {
        // Port is boxed to Integer, while Accept and RealPort go in as the same references the
        // caller passed.
        Object[] methodParams = {
            Sender, Address, Port, Accept, RealPort
        };
        this.invokeObjectFunc(methodParams);
    }
}
