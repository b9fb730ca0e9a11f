/*
 * Wraps an event handler that receives a sender and a forwarded SSH connection. The handler can be
 * bound by object and method name, by a TMethod, or through the Callback interface. invoke packs
 * both arguments into an array for the base class to dispatch.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHConnectionEvent extends FpcBaseProcVarType 
{
  public final void invoke(TObject Sender, TElSSHForwardedConnection Conn)
  {
    // Arguments go into the array in the Callback's parameter order, sender first and then the
    // connection.
    Object[] args = new Object[2];
    args[0] = Sender;
    args[1] = Conn;
    invokeObjectFunc(args);
  }

  public static interface Callback 
  {
    public void tsbsshConnectionEventCallback(TObject Sender, TElSSHForwardedConnection Conn);
  }

  public TSBSSHConnectionEvent(Object impl, String methodName, Class[] paramtypes)
  {
    super(impl, methodName, paramtypes);
  }

  public TSBSSHConnectionEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBSSHConnectionEvent()
  {
    super();
  }

  public TSBSSHConnectionEvent(Callback intf)
  {
    Class[] paramTypes = new Class[2];
    paramTypes[0] = TObject.class;
    paramTypes[1] = TElSSHForwardedConnection.class;
    // A temporary delegate names the Callback method and its exact parameter types. Its method is
    // then deep-copied using this event's method field.
    FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbsshConnectionEventCallback", paramTypes);
    delegate.method.fpcDeepCopy(this.method);
  }
}
