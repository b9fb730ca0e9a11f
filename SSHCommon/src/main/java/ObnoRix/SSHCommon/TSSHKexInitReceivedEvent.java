/*
 * Holds a bound handler given the sender and a TElStringList named KexLines, and fires it through
 * invoke. Binding works by method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHKexInitReceivedEvent extends FpcBaseProcVarType {
    public TSSHKexInitReceivedEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHKexInitReceivedEvent(TMethod meth){
        super(meth);
    }

    public TSSHKexInitReceivedEvent() {
    }

    /**
     * The list is passed by reference, so the handler works on the caller's own TElStringList
     * instance.
     */
    public final void invoke(TObject Sender,TElStringList KexLines) {
        Object[] params = new Object[2];
        params[0] = Sender;
        params[1] = KexLines;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshKexInitReceivedEventCallback(TObject Sender,TElStringList KexLines);
    }

    public TSSHKexInitReceivedEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshKexInitReceivedEventCallback", new Class[]{TObject.class,TElStringList.class}).method.fpcDeepCopy(method);
    }
}
