/*
 * Wraps a bindable method reference for password authentication handlers. invoke passes the
 * sender, user name, password and a TSSHAuthPasswordEventParams object to invokeObjectFunc as a
 * four-element array.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHAuthPasswordEvent extends FpcBaseProcVarType
{
    public TSSHAuthPasswordEvent(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSSHAuthPasswordEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHAuthPasswordEvent() {
    }

    /**
     * Unlike the other authentication events here, the outcome is not carried by a TSBBoolean
     * argument. It is carried by the Params object, whose public Accept and ForceChangePassword
     * fields a handler can set.
     */
    public final void invoke(TObject Sender, String Username, String Password, TSSHAuthPasswordEventParams Params)
    {
        Object args[] = new Object[4];
        args[0] = Sender;
        args[1] = Username;
        args[2] = Password;
        args[3] = Params;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsshAuthPasswordEventCallback(TObject Sender, String Username, String Password, TSSHAuthPasswordEventParams Params);
    }

    public TSSHAuthPasswordEvent(Callback intf ) {
        super(intf, "tsshAuthPasswordEventCallback",
          new Class[] {
                TObject.class,
                String.class,
                String.class,
                TSSHAuthPasswordEventParams.class
          });
    }
}
