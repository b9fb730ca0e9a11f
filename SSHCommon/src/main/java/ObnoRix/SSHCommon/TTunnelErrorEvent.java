/*
 * Reports a tunnel error to a handler as an integer code and an accompanying TObject, along with
 * the sender. The handler is bound by method name and types, by a saved TMethod, or by a Callback
 * object. invoke forwards those values.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TTunnelErrorEvent extends FpcBaseProcVarType {

    public TTunnelErrorEvent(Object instance, String methodName, Class[] paramTypes) {
        super(instance, methodName, paramTypes);
    }

    public TTunnelErrorEvent(TMethod savedMethod) {
        super(savedMethod);
    }

    public TTunnelErrorEvent() {
    }
    
    /**
     * Error is autoboxed to Integer in the array and matched against the int.class entry below.
     */
    public final void invoke(TObject Sender, int Error, TObject Data) {
        Object o_args[] = new Object[] { Sender, Error, Data };
        invokeObjectFunc(o_args);
    }

    public static interface Callback {
        public void tTunnelErrorEventCallback(TObject Sender, int Error, TObject Data);
    }

    /**
     * The Class array order TObject, int, TObject mirrors the Callback method's parameters.
     */
    public TTunnelErrorEvent(Callback callback__) {
        super(callback__, "tTunnelErrorEventCallback",
            new Class[] { TObject.class, int.class, TObject.class });
    }
}
