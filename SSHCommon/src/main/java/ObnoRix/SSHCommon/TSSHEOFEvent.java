/*
 * Holds a bound handler told of end of file, given the sender and a TSBBoolean named CloseChannel,
 * and fires it through invoke. Binding works by method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHEOFEvent extends FpcBaseProcVarType {
    public TSSHEOFEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHEOFEvent(TMethod meth){
        super(meth);
    }

    public TSSHEOFEvent() {
    }

    /**
     * CloseChannel is passed as the caller's own TSBBoolean object, not a copy, so the handler and
     * the caller share it.
     */
    public final void invoke(TObject Sender,TSBBoolean CloseChannel) {
        Object[] params = new Object[2];
        params[0] = Sender;
        params[1] = CloseChannel;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tssheofEventCallback(TObject Sender,TSBBoolean CloseChannel);
    }

    public TSSHEOFEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tssheofEventCallback", new Class[]{TObject.class,TSBBoolean.class}).method.fpcDeepCopy(method);
    }
}
