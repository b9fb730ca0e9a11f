/*
 * Wraps a bound method as an event that receives a sender and a name string and returns an int.
 * Binding works by target and method name, from a TMethod, left empty, or from a Callback, and
 * invoke passes both arguments on.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpRemovalRequestEvent extends FpcBaseProcVarType {

    public interface Callback {
        int tsbSftpRemovalRequestEventCallback(TObject Sender, String Name);
    }

    public TSBSftpRemovalRequestEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpRemovalRequestEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpRemovalRequestEvent() {
        super();
    }

    public final int invoke(TObject Sender, String Name) {
        int _result = 0;
        // The Object array order must follow the Class array in the Callback constructor, sender
        // first.
        _result = (Integer) (int) this.invokeObjectFunc(new Object[]{Sender, Name});
        return _result;
    }

    public TSBSftpRemovalRequestEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpRemovalRequestEventCallback", new Class[]{TObject.class, String.class}).method.fpcDeepCopy(this.method);
    }
}
