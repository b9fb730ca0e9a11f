/*
 * Wraps a handler that, given a user name, reports through the Needed holder whether more
 * authentication is required. A constructor binds the target, and invoke forwards the three
 * arguments to it.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHFurtherAuthNeededEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshFurtherAuthNeededEventCallback(TObject Sender, String Username, TSBBoolean Needed);
    }

    public TSSHFurtherAuthNeededEvent(TSSHFurtherAuthNeededEvent.Callback callback)
    {
        super(callback, "tsshFurtherAuthNeededEventCallback", new Class[] {TObject.class, String.class, TSBBoolean.class});
    }    

    public TSSHFurtherAuthNeededEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHFurtherAuthNeededEvent(TMethod method)
    {
        super(method);
    }

    public TSSHFurtherAuthNeededEvent()
    {
    }
 
    /**
     * Needed is passed by reference, so whatever the handler sets on it is what the caller reads
     * after invoke returns.
     */
    public final void invoke(TObject Sender, String Username, TSBBoolean Needed)
    {
        Object[] methodParams = {
            Sender, Username, Needed
        };
        this.invokeObjectFunc(methodParams);
    }

}
