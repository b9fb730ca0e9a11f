/*
 * Wraps a bindable method reference whose target takes only a sender and a TSBBoolean. invoke
 * packs both into a two-element array and passes it to invokeObjectFunc.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHBeforeOpenSessionEvent extends FpcBaseProcVarType
{
    public TSSHBeforeOpenSessionEvent(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSSHBeforeOpenSessionEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHBeforeOpenSessionEvent() {
    }

    public final void invoke(TObject Sender, TSBBoolean Accept)
    {
        Object args[] = new Object[2];
        args[0] = Sender;
        args[1] = Accept;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsshBeforeOpenSessionEventCallback(TObject Sender, TSBBoolean Accept);
    }

    /**
     * A Callback implementation is bound by the name of its single method plus the two parameter
     * classes, so both must match the interface declaration.
     */
    public TSSHBeforeOpenSessionEvent(Callback intf ) {
        super(intf, "tsshBeforeOpenSessionEventCallback",
          new Class[] {
                TObject.class,
                TSBBoolean.class
          });
    }
}
