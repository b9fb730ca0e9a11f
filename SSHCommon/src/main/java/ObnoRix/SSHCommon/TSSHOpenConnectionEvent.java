/*
 * Holds a bound handler called with just the sender when a connection opens, and fires it through
 * invoke. Binding works by method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHOpenConnectionEvent extends FpcBaseProcVarType {
    public TSSHOpenConnectionEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHOpenConnectionEvent(TMethod meth){
        super(meth);
    }

    public TSSHOpenConnectionEvent() {
    }

    public final void invoke(TObject Sender) {
        Object[] params = new Object[1];
        params[0] = Sender;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshOpenConnectionEventCallback(TObject Sender);
    }

    /**
     * The string here must equal the Callback method name, and the Class array must list its
     * single TObject parameter.
     */
    public TSSHOpenConnectionEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshOpenConnectionEventCallback", new Class[]{TObject.class}).method.fpcDeepCopy(method);
    }
}
