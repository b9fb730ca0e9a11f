/*
 * Wraps a bindable method reference for host-based authentication handlers. A target is set from a
 * TMethod, from an object with a method name and parameter classes, or from a Callback
 * implementation. invoke then passes the sender, user name, client user name, client host name,
 * TElSSHKey and TSBBoolean to invokeObjectFunc as a six-element array.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElSSHKey;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHAuthHostbasedEvent extends FpcBaseProcVarType
{
    public TSSHAuthHostbasedEvent(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSSHAuthHostbasedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHAuthHostbasedEvent() {
    }

    public final void invoke(TObject Sender, String Username, String ClientUsername, String ClientHostname, TElSSHKey Key, TSBBoolean Accept)
    {
        // Three String slots follow one another, so swapping two of them here would not be caught
        // by type checks and would reach the handler in the wrong order.
        Object args[] = new Object[6];
        args[0] = Sender;
        args[1] = Username;
        args[2] = ClientUsername;
        args[3] = ClientHostname;
        args[4] = Key;
        args[5] = Accept;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsshAuthHostbasedEventCallback(TObject Sender, String Username, String ClientUsername, String ClientHostname, TElSSHKey Key, TSBBoolean Accept);
    }

    public TSSHAuthHostbasedEvent(Callback intf ) {
        super(intf, "tsshAuthHostbasedEventCallback",
          new Class[] {
                TObject.class,
                String.class,
                String.class,
                String.class,
                TElSSHKey.class,
                TSBBoolean.class
          });
    }
}
