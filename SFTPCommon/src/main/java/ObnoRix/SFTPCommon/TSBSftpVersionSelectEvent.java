/*
 * Wraps a callback that receives a sender and two short values, Versions and Version, and returns
 * a short. It can be bound to a named instance method, to a TMethod, or to a Callback
 * implementation.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSftpVersionSelectEvent
        extends
            FpcBaseProcVarType {
    public TSBSftpVersionSelectEvent(Object inst, String methodName,
            Class[] argTypes) {
        super(inst, methodName, argTypes);

    }

    public TSBSftpVersionSelectEvent(TMethod meth) {
        super(meth);

    }

    public TSBSftpVersionSelectEvent() {
        super();

    }

    public final short invoke(TObject Sender, short Versions, short Version) {
        short result = 0;
        Object[] args = new Object[3];
        args[0] = Sender;
        args[1] = Versions;
        args[2] = Version;
        // Both shorts are boxed into the argument array in declaration order, and the Short
        // returned by the bound method is unboxed.
        result = ((Short) this.invokeObjectFunc(args)).shortValue();
        return result;
    }

    public TSBSftpVersionSelectEvent(final Callback callback) {
        super(callback, "tsbSftpVersionSelectEventCallback", new Class[]{
                            TObject.class, short.class, short.class});
    }

    public static interface Callback {
        public abstract short tsbSftpVersionSelectEventCallback(TObject Sender,
                short Versions, short Version);
    }
}
