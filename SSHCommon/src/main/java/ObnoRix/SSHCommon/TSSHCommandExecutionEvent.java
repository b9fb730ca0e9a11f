/*
 * Holds a bound handler for a command being run, given the sender, the command text and its index,
 * and fires it through invoke. Binding works by method name, TMethod or Callback.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHCommandExecutionEvent extends FpcBaseProcVarType {
    public TSSHCommandExecutionEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHCommandExecutionEvent(TMethod meth){
        super(meth);
    }

    public TSSHCommandExecutionEvent() {
    }

    /**
     * CommandIdx is boxed explicitly with Integer.valueOf. The order sender, command, index must
     * match the Class array given at binding.
     */
    public final void invoke(TObject Sender,String Command,int CommandIdx) {
        Object[] params = new Object[3];
        params[0] = Sender;
        params[1] = Command;
        params[2] = Integer.valueOf(CommandIdx);
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshCommandExecutionEventCallback(TObject Sender,String Command,int CommandIdx);
    }

    public TSSHCommandExecutionEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshCommandExecutionEventCallback", new Class[]{TObject.class,String.class,int.class}).method.fpcDeepCopy(method);
    }
}
