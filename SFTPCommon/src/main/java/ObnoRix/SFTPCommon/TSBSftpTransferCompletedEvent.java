/*
 * Wraps a bound method as a void event that passes a sender and an int count to its handler. It
 * can be bound by target and method name, from a TMethod, left empty, or from a Callback.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpTransferCompletedEvent extends FpcBaseProcVarType {

    public interface Callback {
        void tsbSftpTransferCompletedEventCallback(TObject Sender, int Count);
    }

    public TSBSftpTransferCompletedEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpTransferCompletedEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpTransferCompletedEvent() {
        super();
    }

    public final void invoke(TObject Sender, int Count) {
        // Count is autoboxed to Integer to match the int entry in the Callback constructor's Class
        // array.
        this.invokeObjectFunc(new Object[]{Sender, Count});
    }

    public TSBSftpTransferCompletedEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpTransferCompletedEventCallback", new Class[]{TObject.class, int.class}).method.fpcDeepCopy(this.method);
    }
}
