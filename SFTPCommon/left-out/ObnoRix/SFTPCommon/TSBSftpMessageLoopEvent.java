/*
 * Wraps a callback that takes no arguments and returns a boolean. It can be bound to a named
 * method on an instance, to a TMethod, or to a Callback implementation.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBSftpMessageLoopEvent
        extends
            FpcBaseProcVarType {
    public TSBSftpMessageLoopEvent(Object inst, String methodName,
            Class[] argTypes) {
        super(inst, methodName, argTypes);

    }

    public TSBSftpMessageLoopEvent(TMethod meth) {
        super(meth);

    }

    public TSBSftpMessageLoopEvent() {
        super();

    }

    public final boolean invoke() {
        boolean result = false;
        Object[] args = new Object[0];
        // The bound method must return a Boolean, which is unboxed here.
        result = ((Boolean) this.invokeObjectFunc(args))
                .booleanValue();
        return result;
    }

    public TSBSftpMessageLoopEvent(final Callback callback) {
        super(callback, "tsbSftpMessageLoopEventCallback",
                new Class[]{});
    }

    public static interface Callback {
        public abstract boolean tsbSftpMessageLoopEventCallback();
    }
}
