/*
 * Wraps a handler that gets a sender, a remote IP string, an int port and a TSBBoolean, so it can
 * be stored and later called like a procedure variable. A constructor fixes the target, either by
 * instance and method name, by TMethod, or by Callback. Invoke packs the four values in that order
 * and forwards them.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSimpleFTPSServerBeforeNewConnectionEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    public void tsbSimpleFTPSServerBeforeNewConnectionEventCallback(TObject Sender, String RemoteIP, int RemotePort, TSBBoolean Reject);
  }

  public TSBSimpleFTPSServerBeforeNewConnectionEvent(Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public TSBSimpleFTPSServerBeforeNewConnectionEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBSimpleFTPSServerBeforeNewConnectionEvent()
  {
    super();
  }

  public final void invoke(TObject Sender, String RemoteIP, int RemotePort, TSBBoolean Reject)
  {
    Object[] local_args = new Object[4];

    local_args[0] = Sender;
    local_args[1] = RemoteIP;
    // RemotePort is autoboxed to Integer in the array. argTypes still declares the primitive
    // int.class to match the Callback parameter.
    local_args[2] = RemotePort;
    local_args[3] = Reject;

    invokeObjectFunc(local_args);
  }

  public TSBSimpleFTPSServerBeforeNewConnectionEvent(TSBSimpleFTPSServerBeforeNewConnectionEvent.Callback callback)
  {
    super();

    Class[] argTypes = new Class[4];

    argTypes[0] = (org.freepascal.rtl.TObject.class);
    argTypes[1] = (java.lang.String.class);
    // This must be int.class and not Integer.class, because the Callback method declares a
    // primitive int.
    argTypes[2] = (int.class);
    argTypes[3] = (ObnoRix.Base.TSBBoolean.class);

    new FpcBaseProcVarType(callback, "tsbSimpleFTPSServerBeforeNewConnectionEventCallback", argTypes).method.fpcDeepCopy(super.method);
  }
}
