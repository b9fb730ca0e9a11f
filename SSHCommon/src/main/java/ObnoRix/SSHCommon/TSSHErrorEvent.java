/*
 * Holds a bound handler for an error, given the sender and an int code, and fires it through
 * invoke. Binding works by method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHErrorEvent extends FpcBaseProcVarType {
    public TSSHErrorEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHErrorEvent(TMethod meth){
        super(meth);
    }

    public TSSHErrorEvent() {
    }

    public final void invoke(TObject Sender, int ErrorCode) {
        Object[] params = new Object[2];
        params[0] = Sender;
        params[1] = Integer.valueOf(ErrorCode);
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshErrorEventCallback(TObject Sender,int ErrorCode);
    }

    /**
     * The Class array lists int.class to match the primitive parameter of the Callback method, not
     * Integer.
     */
    public TSSHErrorEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshErrorEventCallback", new Class[]{TObject.class,int.class}).method.fpcDeepCopy(method);
    }
}
