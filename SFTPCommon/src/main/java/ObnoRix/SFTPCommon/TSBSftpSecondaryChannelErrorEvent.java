/*
 * Wraps a bound method as a void event that passes a sender, a TElCustomSSHTunnel and an int error
 * code to its handler. It can be bound by target and method name, from a TMethod, left empty, or
 * from a Callback.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.SSHCommon.TElCustomSSHTunnel;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpSecondaryChannelErrorEvent extends FpcBaseProcVarType {

    public interface Callback {
        void tsbSftpSecondaryChannelErrorEventCallback(TObject Sender, TElCustomSSHTunnel Tunnel, int ErrorCode);
    }

    public TSBSftpSecondaryChannelErrorEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpSecondaryChannelErrorEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpSecondaryChannelErrorEvent() {
        super();
    }

    public final void invoke(TObject Sender, TElCustomSSHTunnel Tunnel, int ErrorCode) {
        // ErrorCode is autoboxed to Integer, and the argument order must follow the Class array
        // given in the Callback constructor.
        this.invokeObjectFunc(new Object[]{Sender, Tunnel, ErrorCode});
    }

    public TSBSftpSecondaryChannelErrorEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpSecondaryChannelErrorEventCallback", new Class[]{TObject.class, TElCustomSSHTunnel.class, int.class}).method.fpcDeepCopy(this.method);
    }
}
