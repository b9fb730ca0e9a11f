/*
 * Wraps a handler that takes only a sender, so the handler can be stored and called as an event.
 * It can be bound by object and method name, from a TMethod, or from a Callback.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeyInvalidReplyEvent extends FpcBaseProcVarType
{
    public TSBSSHPublicKeyInvalidReplyEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSSHPublicKeyInvalidReplyEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSSHPublicKeyInvalidReplyEvent()
    {
    }

    final public void invoke(TObject Sender)
    {
        // The sender is the only argument packed for the call.
        invokeObjectFunc(new Object[] { Sender });
    }

    public TSBSSHPublicKeyInvalidReplyEvent(TSBSSHPublicKeyInvalidReplyEvent.Callback callback)
    {
        // The name and the single TObject type must match Callback's method for the lookup to find
        // it.
        super(callback, "tsbsshPublicKeyInvalidReplyEventCallback", new Class[] { TObject.class });
    }

    public interface Callback
    {
        void tsbsshPublicKeyInvalidReplyEventCallback(TObject Sender);
    }
}
