/*
 * Notifies a handler about a tunnel connection, passing only the sender and that connection. The
 * handler is bound by method name with parameter types, by a saved TMethod, or by a Callback
 * object. invoke forwards both values.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TTunnelEvent extends FpcBaseProcVarType {

    public TTunnelEvent(Object instance, String methodName, Class[] paramTypes) {
        super(instance, methodName, paramTypes);
    }

    public TTunnelEvent(TMethod savedMethod) {
        super(savedMethod);
    }

    public TTunnelEvent() {
    }
    
    /**
     * Two arguments are packed in declaration order, with no payload beyond the connection itself.
     */
    public final void invoke(TObject Sender, TElSSHTunnelConnection TunnelConnection) {
        Object o_args[] = new Object[] { Sender, TunnelConnection };
        invokeObjectFunc(o_args);
    }

    public static interface Callback {
        public void tTunnelEventCallback(TObject Sender, TElSSHTunnelConnection TunnelConnection);
    }

    /**
     * The name and the two-entry Class array must match the tTunnelEventCallback signature.
     */
    public TTunnelEvent(Callback callback__) {
        super(callback__, "tTunnelEventCallback",
            new Class[] { TObject.class, TElSSHTunnelConnection.class });
    }
}
