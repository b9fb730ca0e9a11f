/*
 * Holds a bound handler asked to receive data, given the sender, a byte buffer, a MaxSize int and
 * a TSBInteger named Written, and fires it through invoke. Binding works by method name, TMethod
 * or Callback.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHReceiveEvent extends FpcBaseProcVarType {
    public TSSHReceiveEvent(Object inst, String methodName, Class[] paramTypes){
        super(inst, methodName, paramTypes);
    }

    public TSSHReceiveEvent(TMethod meth){
        super(meth);
    }

    public TSSHReceiveEvent() {
    }

    /**
     * MaxSize is boxed with Integer.valueOf, while Buffer and Written are passed as the caller's
     * own array and object, not copies.
     */
    public final void invoke(TObject Sender,byte[] Buffer,int MaxSize,TSBInteger Written) {
        Object[] params = new Object[4];
        params[0] = Sender;
        params[1] = Buffer;
        params[2] = Integer.valueOf(MaxSize);
        params[3] = Written;
        invokeObjectFunc(params);
    }

    public interface Callback {
        public void tsshReceiveEventCallback(TObject Sender,byte[] Buffer,int MaxSize,TSBInteger Written);
    }

    public TSSHReceiveEvent(Callback callback){
        new FpcBaseProcVarType(callback, "tsshReceiveEventCallback", new Class[]{TObject.class,byte[].class,int.class,TSBInteger.class}).method.fpcDeepCopy(method);
    }
}
