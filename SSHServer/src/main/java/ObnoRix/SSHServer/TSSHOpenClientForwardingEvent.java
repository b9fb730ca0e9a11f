/*
 * Wraps a handler fired when a client forwarding channel opens, passing the sender, the connection
 * and both endpoints. The signature has no result holder, so the handler can only observe or act
 * on the connection.
 */
package ObnoRix.SSHServer;

import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

final public class TSSHOpenClientForwardingEvent extends FpcBaseProcVarType
{
    public interface Callback { 
        public void tsshOpenClientForwardingEventCallback(TObject Sender, TElSSHTunnelConnection Connection, String DestHost, int DestPort, String SrcHost, int SrcPort);
    }

    public TSSHOpenClientForwardingEvent(TSSHOpenClientForwardingEvent.Callback callback)
    {
        // There are six entries in the order of the Callback parameters, with destination host and
        // port coming before source host and port.
        super(callback, "tsshOpenClientForwardingEventCallback", new Class[] {TObject.class, TElSSHTunnelConnection.class, String.class, int.class, String.class, int.class});
    }

    public TSSHOpenClientForwardingEvent(Object instance, String methodName, Class argsClasses[])
    {
        super(instance, methodName, argsClasses);
    } 

    public TSSHOpenClientForwardingEvent(TMethod method)
    {
        super(method);
    }

    public TSSHOpenClientForwardingEvent()
    {
    }
 
    public final void invoke(TObject Sender, TElSSHTunnelConnection Connection, String DestHost, int DestPort, String SrcHost, int SrcPort)
    {
        // DestPort and SrcPort are autoboxed to Integer here. Because every element is typed
        // Object, swapping the host and port pairs would hand the handler the wrong endpoint with
        // no compile error.
        Object[] methodParams = {
            Sender, Connection, DestHost, DestPort, SrcHost, SrcPort
        };
        this.invokeObjectFunc(methodParams);
    }

}
