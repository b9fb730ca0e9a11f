/*
 * Wraps a bound method as an event that receives a sender, a handle byte array, a long offset and
 * an int size, and returns an int. It can be bound by target and method name, from a TMethod, or
 * from a Callback.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpReadRequestEvent extends FpcBaseProcVarType {

    public interface Callback {
        int tsbSftpReadRequestEventCallback(TObject Sender, byte[] Handle, long Offset, int Size);
    }

    public TSBSftpReadRequestEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpReadRequestEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpReadRequestEvent() {
        super();
    }

    public final int invoke(TObject Sender, byte[] Handle, long Offset, int Size) {
        int _result = 0;
        // Offset and Size are autoboxed to Long and Integer, matching the long and int entries the
        // Callback constructor declares.
        _result = (Integer) (int) this.invokeObjectFunc(new Object[]{Sender, Handle, Offset, Size});
        return _result;
    }

    public TSBSftpReadRequestEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpReadRequestEventCallback", new Class[]{TObject.class, byte[].class, long.class, int.class}).method.fpcDeepCopy(this.method);
    }
}
