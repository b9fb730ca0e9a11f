/*
 * Wraps a handler for outgoing SSH byte buffers so it can be stored and fired as a single event
 * value. The handler comes from an instance with a method name and parameter types, from a saved
 * TMethod, or from a Callback object. invoke passes the sender and buffer on to that handler.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHSendEvent extends FpcBaseProcVarType {

    public TSSHSendEvent(Object instance, String methodName, Class[] paramTypes) {
        super(instance, methodName, paramTypes);
    }

    public TSSHSendEvent(TMethod savedMethod) {
        super(savedMethod);
    }

    public TSSHSendEvent() {
    }
    
    /**
     * Places the sender and then the buffer into the argument array, matching the order of the
     * Class array in the Callback constructor, before calling invokeObjectFunc.
     */
    public final void invoke(TObject Sender, byte[] Buffer) {
        Object o_args[] = new Object[] { Sender, Buffer };
        invokeObjectFunc(o_args);
    }

    public static interface Callback {
        public void tsshSendEventCallback(TObject Sender, byte[] Buffer);
    }

    /**
     * The method name string and Class array must match the Callback interface method exactly.
     */
    public TSSHSendEvent(Callback callback__) {
        super(callback__, "tsshSendEventCallback",
            new Class[] { TObject.class, byte[].class });
    }
}
