/*
 * Wraps a bound method as a void event that passes a sender and a TElCustomSSHTunnel to its
 * handler. It can be bound by target and method name, from a TMethod, left empty, or built from a
 * Callback implementation.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.SSHCommon.TElCustomSSHTunnel;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpSecondaryChannelEvent extends FpcBaseProcVarType {

    public interface Callback {
        void tsbSftpSecondaryChannelEventCallback(TObject Sender, TElCustomSSHTunnel Tunnel);
    }

    public TSBSftpSecondaryChannelEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpSecondaryChannelEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpSecondaryChannelEvent() {
        super();
    }

    public final void invoke(TObject Sender, TElCustomSSHTunnel Tunnel) {
        // Any value the bound method yields is discarded because the event is void.
        this.invokeObjectFunc(new Object[]{Sender, Tunnel});
    }

    public TSBSftpSecondaryChannelEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpSecondaryChannelEventCallback", new Class[]{TObject.class, TElCustomSSHTunnel.class}).method.fpcDeepCopy(this.method);
    }
}
