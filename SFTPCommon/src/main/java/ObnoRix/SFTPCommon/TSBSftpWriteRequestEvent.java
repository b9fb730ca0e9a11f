/*
 * Wraps a bound method as an event that receives a sender, a handle, a buffer with a start index,
 * a long offset, an int size and a last-chunk flag, and returns an int. It can be bound by target
 * and method name, from a TMethod, left empty, or from a Callback.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpWriteRequestEvent extends FpcBaseProcVarType {

    public interface Callback {
        int tsbSftpWriteRequestEventCallback(TObject Sender, byte[] Handle, byte[] Buffer, int StartIndex, long Offset, int Size, boolean Last);
    }

    public TSBSftpWriteRequestEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpWriteRequestEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpWriteRequestEvent() {
        super();
    }

    public final int invoke(TObject Sender, byte[] Handle, byte[] Buffer, int StartIndex, long Offset, int Size, boolean Last) {
        int _result = 0;
        // StartIndex, Size and Last are boxed explicitly while Offset is autoboxed to Long, and
        // the array order must follow the Class array in the Callback constructor.
        _result = (Integer) (int) this.invokeObjectFunc(new Object[]{Sender, Handle, Buffer, (Integer) StartIndex, Offset, (Integer) Size, (Boolean) Last});
        return _result;
    }

    public TSBSftpWriteRequestEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpWriteRequestEventCallback", new Class[]{TObject.class, byte[].class, byte[].class, int.class, long.class, int.class, boolean.class}).method.fpcDeepCopy(this.method);
    }
}
