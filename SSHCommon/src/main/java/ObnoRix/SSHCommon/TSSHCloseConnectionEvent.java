/*
 * Holds a bound handler called with just the sender when a connection closes, and fires it through
 * invoke. Binding works by method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHCloseConnectionEvent extends FpcBaseProcVarType {
    public TSSHCloseConnectionEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHCloseConnectionEvent(TMethod meth){
        super(meth);
    }

    public TSSHCloseConnectionEvent() {
    }

    /**
     * Builds a one-element argument array, whose length must match the single TObject parameter
     * type used when binding.
     */
    public final void invoke(TObject Sender) {
        Object[] params = new Object[1];
        params[0] = Sender;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshCloseConnectionEventCallback(TObject Sender);
    }

    public TSSHCloseConnectionEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshCloseConnectionEventCallback", new Class[]{TObject.class}).method.fpcDeepCopy(method);
    }
}
