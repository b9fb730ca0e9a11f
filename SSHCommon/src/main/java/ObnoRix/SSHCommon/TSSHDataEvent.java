/*
 * Holds a bound handler that receives a sender and a byte buffer of data, and fires it through
 * invoke. Binding works by method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHDataEvent extends FpcBaseProcVarType {
    public TSSHDataEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHDataEvent(TMethod meth){
        super(meth);
    }

    public TSSHDataEvent() {
    }

    public final void invoke(TObject Sender,byte[] Buffer) {
        Object[] params = new Object[2];
        params[0] = Sender;
        params[1] = Buffer;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshDataEventCallback(TObject Sender,byte[] Buffer);
    }

    /**
     * The temporary wrapper is bound to the callback, then fpcDeepCopy is called with this
     * instance's method.
     */
    public TSSHDataEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshDataEventCallback", new Class[]{TObject.class,byte[].class}).method.fpcDeepCopy(method);
    }
}
