/*
 * Holds a bound handler taking a sender and an int of supported authentications, and fires it
 * through invoke. A handler can be bound by object and method name, from a TMethod, or from a
 * Callback implementation.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHAuthenticationStartEvent extends FpcBaseProcVarType {
    public TSSHAuthenticationStartEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHAuthenticationStartEvent(TMethod meth){
        super(meth);
    }

    public TSSHAuthenticationStartEvent() {
    }

    /**
     * Arguments go into the array in the order of the declared parameter types, and SupportedAuths
     * is autoboxed to Integer.
     */
    public final void invoke(TObject Sender,int SupportedAuths) {
        Object[] params = new Object[2];
        params[0] = Sender;
        params[1] = SupportedAuths;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshAuthenticationStartEventCallback(TObject Sender,int SupportedAuths);
    }

    public TSSHAuthenticationStartEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshAuthenticationStartEventCallback", new Class[]{TObject.class,int.class}).method.fpcDeepCopy(method);
    }
}
