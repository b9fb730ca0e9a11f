/*
 * Wraps a handler called with a sender, a TElSocket and a TSBBoolean, so it can be stored and
 * later called like a procedure variable. A constructor fixes the target, either by instance and
 * method name, by TMethod, or by Callback. Invoke then forwards the three values.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSimpleFTPSListenerNewConnectionEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    public void tsbSimpleFTPSListenerNewConnectionEventCallback(TObject Sender, TElSocket Socket, TSBBoolean Reject);
  }

  public TSBSimpleFTPSListenerNewConnectionEvent(Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public TSBSimpleFTPSListenerNewConnectionEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBSimpleFTPSListenerNewConnectionEvent()
  {
    super();
  }

  public final void invoke(TObject Sender, TElSocket Socket, TSBBoolean Reject)
  {
    // Three slots, one per Callback parameter, in the same order as argTypes below.
    Object[] local_args = new Object[3];

    local_args[0] = Sender;
    local_args[1] = Socket;
    local_args[2] = Reject;

    invokeObjectFunc(local_args);
  }

  public TSBSimpleFTPSListenerNewConnectionEvent(TSBSimpleFTPSListenerNewConnectionEvent.Callback callback)
  {
    super();

    // The argument types must list the Callback parameters exactly, with TObject first.
    Class[] argTypes = new Class[3];

    argTypes[0] = (org.freepascal.rtl.TObject.class);
    argTypes[1] = (ObnoRix.Base.TElSocket.class);
    argTypes[2] = (ObnoRix.Base.TSBBoolean.class);

    new FpcBaseProcVarType(callback, "tsbSimpleFTPSListenerNewConnectionEventCallback", argTypes).method.fpcDeepCopy(super.method);
  }
}
