/*
 * Wraps a handler that takes a sender, two long counts and a TSBBoolean, so it can be stored and
 * later called like a procedure variable. A constructor binds the handler, and invoke passes it
 * the arguments.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerTransferProgressEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    public void tsbftpsServerTransferProgressEventCallback(TObject Sender, long Progress, long Total, TSBBoolean Abort);
  }

  public TSBFTPSServerTransferProgressEvent(Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public TSBFTPSServerTransferProgressEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBFTPSServerTransferProgressEvent()
  {
    super();
  }

  public final void invoke(TObject Sender, long Progress, long Total, TSBBoolean Abort)
  {
    Object[] local_args = new Object[4];

    local_args[0] = Sender;
    // Progress and Total are autoboxed to Long here. The array order must match argTypes in the
    // callback constructor.
    local_args[1] = Progress;
    local_args[2] = Total;
    local_args[3] = Abort;

    invokeObjectFunc(local_args);
  }

  public TSBFTPSServerTransferProgressEvent(TSBFTPSServerTransferProgressEvent.Callback callback)
  {
    super();

    Class[] argTypes = new Class[4];

    argTypes[0] = (org.freepascal.rtl.TObject.class);
    argTypes[1] = (long.class);
    argTypes[2] = (long.class);
    argTypes[3] = (ObnoRix.Base.TSBBoolean.class);

    // Builds a temporary binding to the interface method found by this exact name and parameter
    // list, then gives this instance's method to fpcDeepCopy.
    new FpcBaseProcVarType(callback, "tsbftpsServerTransferProgressEventCallback", argTypes).method.fpcDeepCopy(super.method);
  }
}
