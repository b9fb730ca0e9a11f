/*
 * Wraps a bindable method reference for handlers that take a client forwarding request. invoke
 * passes the sender, destination host and port, source host and port, and a TSBBoolean to
 * invokeObjectFunc as a six-element array.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHBeforeOpenClientForwardingEvent extends FpcBaseProcVarType
{
    public TSSHBeforeOpenClientForwardingEvent(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSSHBeforeOpenClientForwardingEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHBeforeOpenClientForwardingEvent() {
    }

    public final void invoke(TObject Sender, String DestHost, int DestPort, String SrcHost, int SrcPort, TSBBoolean Accept)
    {
        Object args[] = new Object[6];
        args[0] = Sender;
        args[1] = DestHost;
        // Both ports are int and are autoboxed to Integer in the array, while the Callback
        // constructor lists them as Integer.TYPE. The destination pair must stay ahead of the
        // source pair in both places.
        args[2] = DestPort;
        args[3] = SrcHost;
        args[4] = SrcPort;
        args[5] = Accept;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsshBeforeOpenClientForwardingEventCallback(TObject Sender, String DestHost, int DestPort, String SrcHost, int SrcPort, TSBBoolean Accept);
    }

    public TSSHBeforeOpenClientForwardingEvent(Callback intf ) {
        super(intf, "tsshBeforeOpenClientForwardingEventCallback",
          new Class[] {
                TObject.class,
                String.class,
                Integer.TYPE,
                String.class,
                Integer.TYPE,
                TSBBoolean.class
          });
    }
}
