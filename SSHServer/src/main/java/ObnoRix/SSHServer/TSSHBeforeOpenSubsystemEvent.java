/*
 * Wraps a handler consulted before a subsystem opens. invoke passes it the sender, the requested
 * subsystem name, the connection and an Accept holder, reaching whichever target a constructor
 * bound.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHBeforeOpenSubsystemEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshBeforeOpenSubsystemEventCallback(TObject Sender, String Subsystem, TElSSHTunnelConnection Connection, TSBBoolean Accept);
    }

    public TSSHBeforeOpenSubsystemEvent(TSSHBeforeOpenSubsystemEvent.Callback callback)
    {
        super(callback, "tsshBeforeOpenSubsystemEventCallback", new Class[] {TObject.class, String.class, TElSSHTunnelConnection.class, TSBBoolean.class});
    }

    public TSSHBeforeOpenSubsystemEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHBeforeOpenSubsystemEvent(TMethod method)
    {
        super(method);
    }

    public TSSHBeforeOpenSubsystemEvent()
    {
    }
 
    /**
     * Subsystem comes before Connection here, the reverse of TSSHOpenSubsystemEvent, so one method
     * cannot serve as the handler for both events.
     */
    public final void invoke(TObject Sender, String Subsystem, TElSSHTunnelConnection Connection, TSBBoolean Accept)
    {
        // The array order must follow the class array given in the Callback constructor.
        Object[] methodParams = {
            Sender, Subsystem, Connection, Accept
        };
        this.invokeObjectFunc(methodParams);
    }

}
