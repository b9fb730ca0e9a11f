/*
 * Wraps a handler that takes a sender, an SSH key, its attributes, an overwrite flag, and
 * TSBInteger and TSBString values, so the handler can be stored and called as an event. The
 * handler can be bound by object and method name, from a TMethod, or from a Callback
 * implementation.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeyAddEvent extends FpcBaseProcVarType
{
    public TSBSSHPublicKeyAddEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSSHPublicKeyAddEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSSHPublicKeyAddEvent()
    {
    }

    final public void invoke(TObject Sender, TElSSHKey Key, TElSSHPublicKeyAttributes Attributes,
        boolean Overwrite, TSBInteger ErrorCode, TSBString Comment)
    {
        // The boolean is boxed into the argument array. ErrorCode and Comment are passed as
        // objects, so the caller sees any change a handler makes to them.
        invokeObjectFunc(new Object[] { Sender, Key, Attributes, Overwrite, ErrorCode, Comment });
    }

    public TSBSSHPublicKeyAddEvent(TSBSSHPublicKeyAddEvent.Callback callback)
    {
        // The method name and argument types here must match Callback's declaration exactly for
        // the handler lookup to succeed.
        super(callback, "tsbsshPublicKeyAddEventCallback", new Class[] { TObject.class, TElSSHKey.class,
            TElSSHPublicKeyAttributes.class, boolean.class, TSBInteger.class, TSBString.class });
    }

    public interface Callback
    {
        void tsbsshPublicKeyAddEventCallback(TObject Sender, TElSSHKey Key, TElSSHPublicKeyAttributes Attributes,
            boolean Overwrite, TSBInteger ErrorCode, TSBString Comment);
    }
}
