/*
 * Carries a handler that is asked about a requested SSH tunnel, with the sender, the tunnel and a
 * TSBBoolean. The handler is bound by method name and parameter types, by a saved TMethod, or by a
 * Callback object. invoke forwards all three arguments to it unchanged.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHTunnelRequestEvent extends FpcBaseProcVarType {

    public TSSHTunnelRequestEvent(Object instance, String methodName, Class[] paramTypes) {
        super(instance, methodName, paramTypes);
    }

    public TSSHTunnelRequestEvent(TMethod savedMethod) {
        super(savedMethod);
    }

    public TSSHTunnelRequestEvent() {
    }
    
    /**
     * Sender, Tunnel and Allow go into the array in that order, because invokeObjectFunc receives
     * them positionally against the declared parameter types.
     */
    public final void invoke(TObject Sender, TElCustomSSHTunnel Tunnel, TSBBoolean Allow) {
        Object o_args[] = new Object[] { Sender, Tunnel, Allow };
        invokeObjectFunc(o_args);
    }

    public static interface Callback {
        public void tsshTunnelRequestEventCallback(TObject Sender, TElCustomSSHTunnel Tunnel, TSBBoolean Allow);
    }

    /**
     * The literal name and the three Class entries must be kept in step with the
     * tsshTunnelRequestEventCallback declaration above.
     */
    public TSSHTunnelRequestEvent(Callback callback__) {
        super(callback__, "tsshTunnelRequestEventCallback",
            new Class[] { TObject.class, TElCustomSSHTunnel.class, TSBBoolean.class });
    }
}
