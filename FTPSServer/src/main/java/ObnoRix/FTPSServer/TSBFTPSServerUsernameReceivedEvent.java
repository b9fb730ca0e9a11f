/*
 * Wraps a handler for a received login name, so it can be stored and later called like a procedure
 * variable. The handler gets the sender, the login and two TSBBoolean objects. Invoke packs these
 * four values and passes them to whichever target a constructor bound.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerUsernameReceivedEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    public void tsbftpsServerUsernameReceivedEventCallback(TObject Sender, String Login, TSBBoolean Allow, TSBBoolean NeedsPassword);
  }

  public TSBFTPSServerUsernameReceivedEvent(Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public TSBFTPSServerUsernameReceivedEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBFTPSServerUsernameReceivedEvent()
  {
    super();
  }

  public final void invoke(TObject Sender, String Login, TSBBoolean Allow, TSBBoolean NeedsPassword)
  {
    // The slot order matches the Callback signature. Allow and NeedsPassword go in as references,
    // so the handler sees the same objects the caller holds.
    Object[] local_args = new Object[4];

    local_args[0] = Sender;
    local_args[1] = Login;
    local_args[2] = Allow;
    local_args[3] = NeedsPassword;

    invokeObjectFunc(local_args);
  }

  public TSBFTPSServerUsernameReceivedEvent(TSBFTPSServerUsernameReceivedEvent.Callback callback)
  {
    super();

    Class[] argTypes = new Class[4];

    argTypes[0] = (org.freepascal.rtl.TObject.class);
    argTypes[1] = (java.lang.String.class);
    argTypes[2] = (ObnoRix.Base.TSBBoolean.class);
    argTypes[3] = (ObnoRix.Base.TSBBoolean.class);

    // The name string must equal the Callback method name, or the temporary binding cannot find
    // its target.
    new FpcBaseProcVarType(callback, "tsbftpsServerUsernameReceivedEventCallback", argTypes).method.fpcDeepCopy(super.method);
  }
}
