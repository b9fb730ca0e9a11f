/*
 * Wraps a bound method as a void event that passes a sender and a comment string to its handler.
 * It can be bound by target and method name, from a TMethod, left empty, or from a Callback
 * implementation.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpSuccessEvent extends FpcBaseProcVarType {

    public interface Callback {
        void tsbSftpSuccessEventCallback(TObject Sender, String Comment);
    }

    public TSBSftpSuccessEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpSuccessEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpSuccessEvent() {
        super();
    }

    public final void invoke(TObject Sender, String Comment) {
        this.invokeObjectFunc(new Object[]{Sender, Comment});
    }

    public TSBSftpSuccessEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpSuccessEventCallback", new Class[]{TObject.class, String.class}).method.fpcDeepCopy(this.method);
    }
}
