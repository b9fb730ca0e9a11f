/*
 * Wraps a bound method as a void event that passes a sender, a TElCustomSSHTunnel and a TSBBoolean
 * AbortConnection to its handler. It can be bound by target and method name, from a TMethod, left
 * empty, or from a Callback.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpTunnelOpenFailedEvent extends FpcBaseProcVarType {

    public interface Callback {
        void tsbSftpTunnelOpenFailedEventCallback(TObject Sender, TElCustomSSHTunnel Tunnel, TSBBoolean AbortConnection);
    }

    public TSBSftpTunnelOpenFailedEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpTunnelOpenFailedEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpTunnelOpenFailedEvent() {
        super();
    }

    public final void invoke(TObject Sender, TElCustomSSHTunnel Tunnel, TSBBoolean AbortConnection) {
        // AbortConnection is passed as the same object the caller holds, so after invoke the
        // caller can read whatever the handler left in that instance.
        this.invokeObjectFunc(new Object[]{Sender, Tunnel, AbortConnection});
    }

    public TSBSftpTunnelOpenFailedEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpTunnelOpenFailedEventCallback", new Class[]{TObject.class, TElCustomSSHTunnel.class, TSBBoolean.class}).method.fpcDeepCopy(this.method);
    }
}
