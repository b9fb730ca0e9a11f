/*
 * Hands a block of tunnel data to a handler together with the sender and the tunnel connection it
 * belongs to. The handler is bound by method name and parameter types, by a saved TMethod, or by a
 * Callback object. invoke forwards the three arguments in that order.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TTunnelDataEvent extends FpcBaseProcVarType {

    public TTunnelDataEvent(Object instance, String methodName, Class[] paramTypes) {
        super(instance, methodName, paramTypes);
    }

    public TTunnelDataEvent(TMethod savedMethod) {
        super(savedMethod);
    }

    public TTunnelDataEvent() {
    }
    
    /**
     * The argument order here must line up with the TObject, TElSSHTunnelConnection, byte[] order
     * declared for the Callback.
     */
    public final void invoke(TObject Sender, TElSSHTunnelConnection TunnelConnection, byte[] Buffer) {
        Object o_args[] = new Object[] { Sender, TunnelConnection, Buffer };
        invokeObjectFunc(o_args);
    }

    public static interface Callback {
        public void tTunnelDataEventCallback(TObject Sender, TElSSHTunnelConnection TunnelConnection, byte[] Buffer);
    }

    /**
     * Binding goes through the literal method name, so renaming tTunnelDataEventCallback also
     * requires changing this string.
     */
    public TTunnelDataEvent(Callback callback__) {
        super(callback__, "tTunnelDataEventCallback",
            new Class[] { TObject.class, TElSSHTunnelConnection.class, byte[].class });
    }
}
