/*
 * Holds a bound handler asked for a private key, given the sender, a TElSSHKey and a TSBBoolean
 * named Skip, and fires it through invoke. Binding works by method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHPrivateKeyNeededEvent extends FpcBaseProcVarType {
    public TSSHPrivateKeyNeededEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHPrivateKeyNeededEvent(TMethod meth){
        super(meth);
    }

    public TSSHPrivateKeyNeededEvent() {
    }

    /**
     * Key and Skip are the caller's own instances, so the handler works on the objects the caller
     * holds.
     */
    public final void invoke(TObject Sender,TElSSHKey Key,TSBBoolean Skip) {
        Object[] params = new Object[3];
        params[0] = Sender;
        params[1] = Key;
        params[2] = Skip;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshPrivateKeyNeededEventCallback(TObject Sender,TElSSHKey Key,TSBBoolean Skip);
    }

    public TSSHPrivateKeyNeededEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshPrivateKeyNeededEventCallback", new Class[]{TObject.class,TElSSHKey.class,TSBBoolean.class}).method.fpcDeepCopy(method);
    }
}
