/*
 * Wraps a bindable method reference for a handler that takes a sender, a user name, an int auth
 * type and a TSBBoolean. invoke puts the arguments into an array in declaration order and passes
 * it to the base class's invokeObjectFunc.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHAuthAttemptEvent extends FpcBaseProcVarType
{
    public TSSHAuthAttemptEvent(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSSHAuthAttemptEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHAuthAttemptEvent() {
    }

    public final void invoke(TObject Sender, String Username, int AuthType, TSBBoolean Accept)
    {
        Object args[] = new Object[4];
        args[0] = Sender;
        args[1] = Username;
        // AuthType is autoboxed to Integer here. The Callback constructor lists Integer.TYPE, the
        // primitive int class, which matches the int parameter.
        args[2] = AuthType;
        args[3] = Accept;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsshAuthAttemptEventCallback(TObject Sender, String Username, int AuthType, TSBBoolean Accept);
    }

    public TSSHAuthAttemptEvent(Callback intf ) {
        super(intf, "tsshAuthAttemptEventCallback",
          new Class[] {
                TObject.class,
                String.class,
                Integer.TYPE,
                TSBBoolean.class
          });
    }
}
