/*
 * Holds a bound handler asked to judge a server key, given the sender, a TElSSHKey and a
 * TSBBoolean named Validate, and fires it through invoke. Binding works by method name, TMethod or
 * Callback.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHKeyValidateEvent extends FpcBaseProcVarType {
    public TSSHKeyValidateEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHKeyValidateEvent(TMethod meth){
        super(meth);
    }

    public TSSHKeyValidateEvent() {
    }

    /**
     * Validate goes over as the caller's own TSBBoolean instance, not a copy. The three arguments
     * follow the order of the binding's Class array.
     */
    public final void invoke(TObject Sender,TElSSHKey ServerKey,TSBBoolean Validate) {
        Object[] params = new Object[3];
        params[0] = Sender;
        params[1] = ServerKey;
        params[2] = Validate;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshKeyValidateEventCallback(TObject Sender,TElSSHKey ServerKey,TSBBoolean Validate);
    }

    public TSSHKeyValidateEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshKeyValidateEventCallback", new Class[]{TObject.class,TElSSHKey.class,TSBBoolean.class}).method.fpcDeepCopy(method);
    }
}
