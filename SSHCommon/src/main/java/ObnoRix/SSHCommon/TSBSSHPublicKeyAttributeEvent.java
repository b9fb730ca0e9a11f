/*
 * Wraps a handler that takes a sender, an attribute name and a compulsory flag, so the handler can
 * be stored and called as an event. It can be bound by object and method name, from a TMethod, or
 * from a Callback.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeyAttributeEvent extends FpcBaseProcVarType
{
    public TSBSSHPublicKeyAttributeEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSSHPublicKeyAttributeEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSSHPublicKeyAttributeEvent()
    {
    }

    final public void invoke(TObject Sender, String Attr, boolean Compulsory)
    {
        // Arguments are passed in declaration order, with the flag boxed as a Boolean.
        invokeObjectFunc(new Object[] { Sender, Attr, Compulsory });
    }

    public TSBSSHPublicKeyAttributeEvent(TSBSSHPublicKeyAttributeEvent.Callback callback)
    {
        // The name and types must match Callback's method for the lookup to find it.
        super(callback, "tsbsshPublicKeyAttributeEventCallback", new Class[] { TObject.class, String.class,
            boolean.class });
    }

    public interface Callback
    {
        void tsbsshPublicKeyAttributeEventCallback(TObject Sender, String Attr, boolean Compulsory);
    }
}
