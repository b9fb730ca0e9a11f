/*
 * Wraps a handler that receives a sender, a username, a password and a TSBBoolean, so it can be
 * stored and later called like a procedure variable. A constructor fixes the target, either by
 * instance and method name, by TMethod, or by Callback. Invoke packs the four values into an array
 * and forwards them.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSimpleFTPSServerAuthAttemptEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    public void tsbSimpleFTPSServerAuthAttemptEventCallback(TObject Sender, String Username, String Password, TSBBoolean Allow);
  }

  public TSBSimpleFTPSServerAuthAttemptEvent(Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public TSBSimpleFTPSServerAuthAttemptEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBSimpleFTPSServerAuthAttemptEvent()
  {
    super();
  }

  public final void invoke(TObject Sender, String Username, String Password, TSBBoolean Allow)
  {
    // The two strings sit in slots 1 and 2 in declared order. Swapping them would pass the
    // password as the username.
    Object[] local_args = new Object[4];

    local_args[0] = Sender;
    local_args[1] = Username;
    local_args[2] = Password;
    local_args[3] = Allow;

    invokeObjectFunc(local_args);
  }

  public TSBSimpleFTPSServerAuthAttemptEvent(TSBSimpleFTPSServerAuthAttemptEvent.Callback callback)
  {
    super();

    // Both string parameters are declared as java.lang.String, matching the Callback signature.
    Class[] argTypes = new Class[4];

    argTypes[0] = (org.freepascal.rtl.TObject.class);
    argTypes[1] = (java.lang.String.class);
    argTypes[2] = (java.lang.String.class);
    argTypes[3] = (ObnoRix.Base.TSBBoolean.class);

    new FpcBaseProcVarType(callback, "tsbSimpleFTPSServerAuthAttemptEventCallback", argTypes).method.fpcDeepCopy(super.method);
  }
}
