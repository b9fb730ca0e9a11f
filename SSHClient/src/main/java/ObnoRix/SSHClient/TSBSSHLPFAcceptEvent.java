/*
 * Wraps an event handler that receives a sender and an accepted TElSocket. The handler can be
 * bound by object and method name, by a TMethod, or through the Callback interface. invoke boxes
 * both arguments into an array that the base class dispatches.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.TElSocket;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHLPFAcceptEvent extends FpcBaseProcVarType 
{
  public final void invoke(TObject Sender, TElSocket Socket)
  {
    // The array order must match the Callback signature: sender at index 0, socket at index 1.
    Object[] args = new Object[2];
    args[0] = Sender;
    args[1] = Socket;
    invokeObjectFunc(args);
  }

  public static interface Callback 
  {
    public void tsbsshlpfAcceptEventCallback(TObject Sender, TElSocket Socket);
  }

  public TSBSSHLPFAcceptEvent(Object impl, String methodName, Class[] paramtypes)
  {
    super(impl, methodName, paramtypes);
  }

  public TSBSSHLPFAcceptEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBSSHLPFAcceptEvent()
  {
    super();
  }

  public TSBSSHLPFAcceptEvent(Callback intf)
  {
    Class[] paramTypes = new Class[2];
    paramTypes[0] = TObject.class;
    paramTypes[1] = TElSocket.class;
    // The name and the two-entry type array are all the delegate gets to describe the Callback
    // method, so they must agree with its signature.
    FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbsshlpfAcceptEventCallback", paramTypes);
    delegate.method.fpcDeepCopy(this.method);
  }
}
