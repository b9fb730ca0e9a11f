/*
 * Wraps a bindable method reference for public-key authentication handlers. invoke passes the
 * sender, user name, a TElSSHKey and a TSBBoolean to invokeObjectFunc as a four-element array.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElSSHKey;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHAuthPublicKeyEvent extends FpcBaseProcVarType
{
    public TSSHAuthPublicKeyEvent(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSSHAuthPublicKeyEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHAuthPublicKeyEvent() {
    }

    public final void invoke(TObject Sender, String Username, TElSSHKey Key, TSBBoolean Accept)
    {
        Object args[] = new Object[4];
        args[0] = Sender;
        args[1] = Username;
        args[2] = Key;
        args[3] = Accept;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsshAuthPublicKeyEventCallback(TObject Sender, String Username, TElSSHKey Key, TSBBoolean Accept);
    }

    /**
     * The name and the four classes repeat the Callback method's declaration. Renaming or retyping
     * one side without the other leaves the two out of step.
     */
    public TSSHAuthPublicKeyEvent(Callback intf ) {
        super(intf, "tsshAuthPublicKeyEventCallback",
          new Class[] {
                TObject.class,
                String.class,
                TElSSHKey.class,
                TSBBoolean.class
          });
    }
}
