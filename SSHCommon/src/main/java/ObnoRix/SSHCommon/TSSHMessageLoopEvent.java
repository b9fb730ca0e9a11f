/*
 * Holds a bound handler that takes no arguments and returns a boolean, and fires it through
 * invoke. Binding works by method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSSHMessageLoopEvent extends FpcBaseProcVarType {
    public TSSHMessageLoopEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHMessageLoopEvent(TMethod meth){
        super(meth);
    }

    public TSSHMessageLoopEvent() {
    }

    public final boolean invoke() {
        boolean result = false;
        Object[] params = new Object[0];
        // The handler's result is cast to Boolean and unboxed, so a null return throws
        // NullPointerException and a non-Boolean return throws ClassCastException.
        result = (java.lang.Boolean)invokeObjectFunc(params);
        return result;
    }

    public interface Callback {
        public boolean tsshMessageLoopEventCallback();
    }

    public TSSHMessageLoopEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshMessageLoopEventCallback", new Class[]{}).method.fpcDeepCopy(method);
    }
}
