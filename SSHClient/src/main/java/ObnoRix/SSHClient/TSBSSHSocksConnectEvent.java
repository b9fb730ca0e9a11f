/*
 * Wraps an event handler that receives a sender, a forwarded connection, a destination host and
 * port, and a TSBBoolean allow flag. The handler can be bound by object and method name, by a
 * TMethod, or through the Callback interface. invoke collects the arguments into one array for the
 * base class to dispatch.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHSocksConnectEvent extends FpcBaseProcVarType 
{
  public final void invoke(TObject Sender, TElSSHForwardedConnection Conn, String DestHost, int DestPort, TSBBoolean Allow)
  {
    Object[] args = new Object[5];
    args[0] = Sender;
    args[1] = Conn;
    args[2] = DestHost;
    // Storing the int port in the Object array autoboxes it, so a port of 1080 is held as an
    // Integer.
    args[3] = DestPort;
    args[4] = Allow;
    invokeObjectFunc(args);
  }

  public static interface Callback 
  {
    public void tsbsshSocksConnectEventCallback(TObject Sender, TElSSHForwardedConnection Conn, String DestHost, int DestPort, TSBBoolean Allow);
  }

  public TSBSSHSocksConnectEvent(Object impl, String methodName, Class[] paramtypes)
  {
    super(impl, methodName, paramtypes);
  }

  public TSBSSHSocksConnectEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBSSHSocksConnectEvent()
  {
    super();
  }

  public TSBSSHSocksConnectEvent(Callback intf)
  {
    Class[] paramTypes = new Class[5];
    paramTypes[0] = TObject.class;
    paramTypes[1] = TElSSHForwardedConnection.class;
    paramTypes[2] = String.class;
    // Integer.TYPE is the primitive int class, matching the Callback's int DestPort. Integer.class
    // would describe a different signature.
    paramTypes[3] = Integer.TYPE;
    paramTypes[4] = TSBBoolean.class;
    FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbsshSocksConnectEventCallback", paramTypes);
    delegate.method.fpcDeepCopy(this.method);
  }
}
