/*
 * Holds a bound handler asked for a password change, given the sender, a prompt, a TSBString for
 * the new password and a TSBBoolean named Cancel, and fires it through invoke. Binding works by
 * method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHPasswordChangeRequestEvent extends FpcBaseProcVarType {
    public TSSHPasswordChangeRequestEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHPasswordChangeRequestEvent(TMethod meth){
        super(meth);
    }

    public TSSHPasswordChangeRequestEvent() {
    }

    /**
     * NewPassword and Cancel go over as the caller's own objects, not copies, while Prompt is an
     * immutable String. The order must match the binding's Class array.
     */
    public final void invoke(TObject Sender,String Prompt,TSBString NewPassword,TSBBoolean Cancel) {
        Object[] params = new Object[4];
        params[0] = Sender;
        params[1] = Prompt;
        params[2] = NewPassword;
        params[3] = Cancel;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshPasswordChangeRequestEventCallback(TObject Sender,String Prompt,TSBString NewPassword,TSBBoolean Cancel);
    }

    public TSSHPasswordChangeRequestEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshPasswordChangeRequestEventCallback", new Class[]{TObject.class,String.class,TSBString.class,TSBBoolean.class}).method.fpcDeepCopy(method);
    }
}
