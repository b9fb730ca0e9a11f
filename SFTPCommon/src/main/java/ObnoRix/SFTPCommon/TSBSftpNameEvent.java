/*
 * Wraps a bound method as a void event that hands a sender and a TElSftpFileInfo to its handler.
 * Binding works by target and method name, from a TMethod, or from a Callback, and invoke forwards
 * both arguments while discarding any return value.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpNameEvent extends FpcBaseProcVarType {

    public interface Callback {
        void tsbSftpNameEventCallback(TObject Sender, TElSftpFileInfo FileInfo);
    }

    public TSBSftpNameEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpNameEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpNameEvent() {
        super();
    }

    public final void invoke(TObject Sender, TElSftpFileInfo FileInfo) {
        this.invokeObjectFunc(new Object[]{Sender, FileInfo});
    }

    public TSBSftpNameEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpNameEventCallback", new Class[]{TObject.class, TElSftpFileInfo.class}).method.fpcDeepCopy(this.method);
    }
}
