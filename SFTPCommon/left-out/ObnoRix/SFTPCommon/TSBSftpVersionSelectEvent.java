/*
 * Wraps a bound method as an event that takes a sender and two shorts and returns a short. It can
 * be bound by target object, method name and parameter types, from a TMethod, left empty, or built
 * from a Callback, and invoke forwards its arguments to whatever is bound.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpVersionSelectEvent extends FpcBaseProcVarType {

    public interface Callback {
        short tsbSftpVersionSelectEventCallback(TObject Sender, short Versions, short Version);
    }

    public TSBSftpVersionSelectEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpVersionSelectEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpVersionSelectEvent() {
        super();
    }

    public final short invoke(TObject Sender, short Versions, short Version) {
        short _result = 0;
        // The returned object is unboxed to short, so the handler has to yield a Short value.
        _result = (Short) (short) this.invokeObjectFunc(new Object[]{Sender, Versions, Version});
        return _result;
    }

    /**
     * The name string and Class array identify which method of the Callback gets bound, so they
     * must stay in step with its signature.
     */
    public TSBSftpVersionSelectEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpVersionSelectEventCallback", new Class[]{TObject.class, short.class, short.class}).method.fpcDeepCopy(this.method);
    }
}
