/*
 * Wraps a bound method as a void event that passes a sender and a TElSftpStatVFSReply to its
 * handler. Binding works by target and method name, from a TMethod, left empty, or from a
 * Callback.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpStatvfsEvent extends FpcBaseProcVarType {

    public interface Callback {
        void tsbSftpStatvfsEventCallback(TObject Sender, TElSftpStatVFSReply Statvfs);
    }

    public TSBSftpStatvfsEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpStatvfsEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpStatvfsEvent() {
        super();
    }

    public final void invoke(TObject Sender, TElSftpStatVFSReply Statvfs) {
        // The reply object itself is passed along, so the handler sees the caller's instance.
        this.invokeObjectFunc(new Object[]{Sender, Statvfs});
    }

    public TSBSftpStatvfsEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpStatvfsEventCallback", new Class[]{TObject.class, TElSftpStatVFSReply.class}).method.fpcDeepCopy(this.method);
    }
}
