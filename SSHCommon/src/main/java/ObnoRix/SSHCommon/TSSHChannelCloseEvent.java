/*
 * Holds a bound handler told of a channel closing, with the sender and a TSSHCloseType, and fires
 * it through invoke. Binding works by method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHChannelCloseEvent extends FpcBaseProcVarType {
    public TSSHChannelCloseEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHChannelCloseEvent(TMethod meth){
        super(meth);
    }

    public TSSHChannelCloseEvent() {
    }

    public final void invoke(TObject Sender,TSSHCloseType CloseType) {
        Object[] params = new Object[2];
        params[0] = Sender;
        params[1] = CloseType;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshChannelCloseEventCallback(TObject Sender,TSSHCloseType CloseType);
    }

    /**
     * Binds a temporary wrapper to the callback by method name and parameter types, then hands
     * this instance's method to fpcDeepCopy. Keep the string and the Class array matched to the
     * interface method.
     */
    public TSSHChannelCloseEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshChannelCloseEventCallback", new Class[]{TObject.class,TSSHCloseType.class}).method.fpcDeepCopy(method);
    }
}
