/*
 * Wraps a handler notified when a shell opens on a connection. Unlike TSSHBeforeOpenShellEvent it
 * carries no Accept holder, so it reports the event rather than deciding it.
 */
package ObnoRix.SSHServer;

import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHOpenShellEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshOpenShellEventCallback(TObject Sender, TElSSHTunnelConnection Connection);
    }

    public TSSHOpenShellEvent(TSSHOpenShellEvent.Callback callback)
    {
        super(callback, "tsshOpenShellEventCallback", new Class[] {TObject.class, TElSSHTunnelConnection.class});
    }

    /**
     * The caller supplies the target object, method name and parameter classes directly. They
     * should describe a method taking a TObject and a TElSSHTunnelConnection, matching what invoke
     * passes.
     */
    public TSSHOpenShellEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHOpenShellEvent(TMethod method)
    {
        super(method);
    }

    public TSSHOpenShellEvent()
    {
    }
 
    public final void invoke(TObject Sender, TElSSHTunnelConnection Connection)
    {
        Object[] methodParams = {
            Sender, Connection
        };
        this.invokeObjectFunc(methodParams);
    }

}
