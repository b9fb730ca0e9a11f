/*
 * Wraps a handler that takes a sender, an attribute name and a TSBBoolean, so the handler can be
 * stored and called as an event. It can be bound by object and method name, from a TMethod, or
 * from a Callback.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeyAttrubuteSupportedEvent extends FpcBaseProcVarType
{
    public TSBSSHPublicKeyAttrubuteSupportedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSSHPublicKeyAttrubuteSupportedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSSHPublicKeyAttrubuteSupportedEvent()
    {
    }

    final public void invoke(TObject Sender, String Attr, TSBBoolean Supported)
    {
        // Supported is passed as an object, so the caller sees any change a handler makes to it.
        invokeObjectFunc(new Object[] { Sender, Attr, Supported });
    }

    public TSBSSHPublicKeyAttrubuteSupportedEvent(TSBSSHPublicKeyAttrubuteSupportedEvent.Callback callback)
    {
        // The name and types must match Callback's method exactly, including its spelling, for the
        // lookup to succeed.
        super(callback, "tsbsshPublicKeyAttrubuteSupportedEventCallback", new Class[] { TObject.class, String.class,
            TSBBoolean.class });
    }

    public interface Callback
    {
        void tsbsshPublicKeyAttrubuteSupportedEventCallback(TObject Sender, String Attr, TSBBoolean Supported);
    }
}
