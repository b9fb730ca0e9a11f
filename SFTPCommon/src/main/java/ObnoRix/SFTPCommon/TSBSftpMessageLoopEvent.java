/*
 * Wraps a bound method as a parameterless event that returns a boolean. It can be bound by target,
 * method name and parameter types, from a TMethod, left empty, or built from a Callback, and
 * invoke calls the bound method with an empty argument array and unboxes its result.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBSftpMessageLoopEvent extends FpcBaseProcVarType {

    public interface Callback {
        boolean tsbSftpMessageLoopEventCallback();
    }

    public TSBSftpMessageLoopEvent(Object data, String callback, Class[] args) {
        super(data, callback, args);
    }

    public TSBSftpMessageLoopEvent(TMethod tmeth) {
        super(tmeth);
    }

    public TSBSftpMessageLoopEvent() {
        super();
    }

    public final boolean invoke() {
        boolean _result = false;
        _result = (Boolean) (boolean) this.invokeObjectFunc(new Object[]{});
        return _result;
    }

    public TSBSftpMessageLoopEvent(Callback cb) {
        // bind the callback interface and copy its method pointer into this event
        new FpcBaseProcVarType(cb, "tsbSftpMessageLoopEventCallback", new Class[]{}).method.fpcDeepCopy(this.method);
    }
}
