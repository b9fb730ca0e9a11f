/*
 * Wraps an event handler that receives a sender, a forwarded connection, a username, a password
 * and a TSBBoolean accept flag. The handler can be bound by object and method name, by a TMethod,
 * or through the Callback interface. invoke places the five arguments in signature order and hands
 * them to the base class.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHSocksAuthPasswordEvent extends FpcBaseProcVarType 
{
  public final void invoke(TObject Sender, TElSSHForwardedConnection Conn, String Username, String Password, TSBBoolean Accept)
  {
    Object[] args = new Object[5];
    args[0] = Sender;
    args[1] = Conn;
    // Username and Password are forwarded as given, with no null check or copy.
    args[2] = Username;
    args[3] = Password;
    // Accept is the caller's own TSBBoolean instance, passed through unchanged.
    args[4] = Accept;
    invokeObjectFunc(args);
  }

  public static interface Callback 
  {
    public void tsbsshSocksAuthPasswordEventCallback(TObject Sender, TElSSHForwardedConnection Conn, String Username, String Password, TSBBoolean Accept);
  }

  public TSBSSHSocksAuthPasswordEvent(Object impl, String methodName, Class[] paramtypes)
  {
    super(impl, methodName, paramtypes);
  }

  public TSBSSHSocksAuthPasswordEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBSSHSocksAuthPasswordEvent()
  {
    super();
  }

  public TSBSSHSocksAuthPasswordEvent(Callback intf)
  {
    Class[] paramTypes = new Class[5];
    paramTypes[0] = TObject.class;
    paramTypes[1] = TElSSHForwardedConnection.class;
    paramTypes[2] = String.class;
    paramTypes[3] = String.class;
    paramTypes[4] = TSBBoolean.class;
    // The two String entries must stay at positions 2 and 3 to match the Callback method.
    FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbsshSocksAuthPasswordEventCallback", paramTypes);
    delegate.method.fpcDeepCopy(this.method);
  }
}
