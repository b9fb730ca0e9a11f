/*
 * Wraps an event handler that receives a sender and an SSH forwarding tunnel. The handler can be
 * bound by object and method name, by a TMethod, or through the Callback interface. invoke passes
 * both values as an argument array to the base class.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHTunnelEvent extends FpcBaseProcVarType 
{
  public final void invoke(TObject Sender, TElSSHForwardingTunnel Tunnel)
  {
    // Array order follows the Callback signature, sender then tunnel.
    Object[] args = new Object[2];
    args[0] = Sender;
    args[1] = Tunnel;
    invokeObjectFunc(args);
  }

  public static interface Callback 
  {
    public void tsbsshTunnelEventCallback(TObject Sender, TElSSHForwardingTunnel Tunnel);
  }

  public TSBSSHTunnelEvent(Object impl, String methodName, Class[] paramtypes)
  {
    super(impl, methodName, paramtypes);
  }

  public TSBSSHTunnelEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBSSHTunnelEvent()
  {
    super();
  }

  public TSBSSHTunnelEvent(Callback intf)
  {
    Class[] paramTypes = new Class[2];
    paramTypes[0] = TObject.class;
    paramTypes[1] = TElSSHForwardingTunnel.class;
    FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbsshTunnelEventCallback", paramTypes);
    // The delegate's method is deep-copied using this event's method field.
    delegate.method.fpcDeepCopy(this.method);
  }
}
