/*
 * Wraps a bindable method reference for password-change handlers. invoke puts the sender, user
 * name, old password, new password and a TSBBoolean into a five-element array and passes it to
 * invokeObjectFunc.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHAuthPasswordChangeEvent extends FpcBaseProcVarType
{
    public TSSHAuthPasswordChangeEvent(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSSHAuthPasswordChangeEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHAuthPasswordChangeEvent() {
    }

    public final void invoke(TObject Sender, String Username, String OldPassword, String NewPassword, TSBBoolean Accept)
    {
        // OldPassword and NewPassword are both String, so index 2 versus index 3 is the only thing
        // that tells the handler which is which.
        Object args[] = new Object[5];
        args[0] = Sender;
        args[1] = Username;
        args[2] = OldPassword;
        args[3] = NewPassword;
        args[4] = Accept;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsshAuthPasswordChangeEventCallback(TObject Sender, String Username, String OldPassword, String NewPassword, TSBBoolean Accept);
    }

    public TSSHAuthPasswordChangeEvent(Callback intf ) {
        // This name string must equal the Callback method's name exactly, and the class list must
        // match its parameter types.
        super(intf, "tsshAuthPasswordChangeEventCallback",
          new Class[] {
                TObject.class,
                String.class,
                String.class,
                String.class,
                TSBBoolean.class
          });
    }
}
