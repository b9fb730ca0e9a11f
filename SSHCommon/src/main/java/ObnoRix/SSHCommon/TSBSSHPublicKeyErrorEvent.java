/*
 * Wraps a handler that takes a sender, an integer error code and a comment string, so the handler
 * can be stored and called as an event. It can be bound by object and method name, from a TMethod,
 * or from a Callback.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeyErrorEvent extends FpcBaseProcVarType
{
    public TSBSSHPublicKeyErrorEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSSHPublicKeyErrorEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSSHPublicKeyErrorEvent()
    {
    }

    final public void invoke(TObject Sender, int ErrorCode, String Comment)
    {
        // The int is boxed into the argument array, so a handler's changes to it do not reach the
        // caller.
        invokeObjectFunc(new Object[] { Sender, ErrorCode, Comment });
    }

    public TSBSSHPublicKeyErrorEvent(TSBSSHPublicKeyErrorEvent.Callback callback)
    {
        // The name and types must match Callback's method for the lookup to find it.
        super(callback, "tsbsshPublicKeyErrorEventCallback", new Class[] { TObject.class, int.class, String.class });
    }

    public interface Callback
    {
        void tsbsshPublicKeyErrorEventCallback(TObject Sender, int ErrorCode, String Comment);
    }
}
