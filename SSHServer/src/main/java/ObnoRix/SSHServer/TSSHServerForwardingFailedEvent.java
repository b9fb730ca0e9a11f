/*
 * Wraps a handler told that a server forwarding failed. Apart from the sender it receives one
 * TObject named Data, whose concrete type this code does not fix, so the handler must check it
 * before casting.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHServerForwardingFailedEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshServerForwardingFailedEventCallback(TObject Sender, TObject Data);
    }

    public TSSHServerForwardingFailedEvent(TSSHServerForwardingFailedEvent.Callback callback)
    {
        super(callback, "tsshServerForwardingFailedEventCallback", new Class[] {TObject.class, TObject.class});
    }

    public TSSHServerForwardingFailedEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHServerForwardingFailedEvent(TMethod method)
    {
        super(method);
    }

    public TSSHServerForwardingFailedEvent()
    {
    }
 
    /**
     * Both arguments are typed TObject, so the compiler cannot tell Sender from Data, and their
     * order here must be kept.
     */
    public final void invoke(TObject Sender, TObject Data)
    {
        Object[] methodParams = {
            Sender, Data
        };
        this.invokeObjectFunc(methodParams);
    }

}
