/*
 * Delivers a window-size change to a handler as column and row counts plus width and height. The
 * handler is bound through a method name with parameter types, a saved TMethod, or a Callback
 * object. invoke packs the five values and passes them to that handler.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHWindowChangedEvent extends FpcBaseProcVarType {

    public TSSHWindowChangedEvent(Object instance, String methodName, Class[] paramTypes) {
        super(instance, methodName, paramTypes);
    }

    public TSSHWindowChangedEvent(TMethod savedMethod) {
        super(savedMethod);
    }

    public TSSHWindowChangedEvent() {
    }
    
    /**
     * Java autoboxes the four int values to Integer inside the Object array, while the handler's
     * parameters stay primitive int.
     */
    public final void invoke(TObject Sender, int Cols, int Rows, int Width, int Height) {
        Object o_args[] = new Object[] { Sender, Cols, Rows, Width, Height };
        invokeObjectFunc(o_args);
    }

    public static interface Callback {
        public void tsshWindowChangedEventCallback(TObject Sender, int Cols, int Rows, int Width, int Height);
    }

    /**
     * int.class is used rather than Integer.class so the declared types match the primitive
     * parameters of tsshWindowChangedEventCallback.
     */
    public TSSHWindowChangedEvent(Callback callback__) {
        super(callback__, "tsshWindowChangedEventCallback",
            new Class[] { TObject.class, int.class, int.class, int.class, int.class });
    }
}
