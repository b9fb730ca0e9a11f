/*
 * Holds a bound handler for a sender plus banner text and language as raw byte arrays, and fires
 * it through invoke. Binding works by method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHBannerEvent extends FpcBaseProcVarType {
    public TSSHBannerEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHBannerEvent(TMethod meth){
        super(meth);
    }

    public TSSHBannerEvent() {
    }

    /**
     * The byte arrays reach the handler as references, not copies, so it sees the caller's own
     * buffers.
     */
    public final void invoke(TObject Sender,byte[] Text,byte[] Language) {
        Object[] params = new Object[3];
        params[0] = Sender;
        params[1] = Text;
        params[2] = Language;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshBannerEventCallback(TObject Sender,byte[] Text,byte[] Language);
    }

    public TSSHBannerEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshBannerEventCallback", new Class[]{TObject.class,byte[].class,byte[].class}).method.fpcDeepCopy(method);
    }
}
