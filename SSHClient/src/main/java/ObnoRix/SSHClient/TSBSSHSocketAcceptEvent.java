/*
 * Wraps a three-argument event handler that receives a sender, a TElSocket and a TSBBoolean reject
 * flag. It can be bound by object and method name, by a TMethod, or through the Callback
 * interface. invoke forwards all three arguments as one array to the base class.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHSocketAcceptEvent extends FpcBaseProcVarType 
{
  public final void invoke(TObject Sender, TElSocket Socket, TSBBoolean Reject)
  {
    Object[] args = new Object[3];
    args[0] = Sender;
    args[1] = Socket;
    // Reject is handed over as the same TSBBoolean instance the caller passed, not a copy.
    args[2] = Reject;
    invokeObjectFunc(args);
  }

  public static interface Callback 
  {
    public void tsbsshSocketAcceptEventCallback(TObject Sender, TElSocket Socket, TSBBoolean Reject);
  }

  public TSBSSHSocketAcceptEvent(Object impl, String methodName, Class[] paramtypes)
  {
    super(impl, methodName, paramtypes);
  }

  public TSBSSHSocketAcceptEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBSSHSocketAcceptEvent()
  {
    super();
  }

  public TSBSSHSocketAcceptEvent(Callback intf)
  {
    Class[] paramTypes = new Class[3];
    paramTypes[0] = TObject.class;
    paramTypes[1] = TElSocket.class;
    paramTypes[2] = TSBBoolean.class;
    // The three parameter types must stay in step with the Callback method.
    FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbsshSocketAcceptEventCallback", paramTypes);
    delegate.method.fpcDeepCopy(this.method);
  }
}
