/*
 * Wraps a handler called with a sender and a TElSimpleFTPSServerSessionThread, so it can be stored
 * and later called like a procedure variable. A constructor fixes the target, either by instance
 * and method name, by TMethod, or by Callback. Invoke forwards both values to it.
 */
package ObnoRix.FTPSServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSimpleFTPSServerNewConnectionEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    public void tsbSimpleFTPSServerNewConnectionEventCallback(TObject Sender, TElSimpleFTPSServerSessionThread Session);
  }

  public TSBSimpleFTPSServerNewConnectionEvent(Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public TSBSimpleFTPSServerNewConnectionEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBSimpleFTPSServerNewConnectionEvent()
  {
    super();
  }

  public final void invoke(TObject Sender, TElSimpleFTPSServerSessionThread Session)
  {
    // The array length and slot order follow the two Callback parameters.
    Object[] local_args = new Object[2];

    local_args[0] = Sender;
    local_args[1] = Session;

    invokeObjectFunc(local_args);
  }

  public TSBSimpleFTPSServerNewConnectionEvent(TSBSimpleFTPSServerNewConnectionEvent.Callback callback)
  {
    super();

    Class[] argTypes = new Class[2];

    argTypes[0] = (org.freepascal.rtl.TObject.class);
    argTypes[1] = (ObnoRix.FTPSServer.TElSimpleFTPSServerSessionThread.class);

    // A temporary binding is made on the Callback method, and this instance's method is handed to
    // fpcDeepCopy.
    new FpcBaseProcVarType(callback, "tsbSimpleFTPSServerNewConnectionEventCallback", argTypes).method.fpcDeepCopy(super.method);
  }
}
