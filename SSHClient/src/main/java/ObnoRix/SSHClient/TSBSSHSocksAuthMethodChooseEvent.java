/*
 * Wraps an event handler that receives a sender, a forwarded connection, a list of authentication
 * method codes, a one-element array for the chosen method, and a cancel flag. invoke passes the
 * list as a fresh array but leaves the chosen-method array uncopied. The Callback constructor
 * builds its delegate from the interface method and wraps any failure in an unchecked throw.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public final class TSBSSHSocksAuthMethodChooseEvent extends FpcBaseProcVarType 
{
  public final void invoke(TObject Sender, TElSSHForwardedConnection Conn, int [] AuthMethods, int [] AuthMethod, TSBBoolean Cancel)
  {
    // A null list becomes a zero-length array. Because lcopy is newly allocated, anything the
    // handler writes into AuthMethods never reaches the caller's array.
    int [] lcopy = new int [AuthMethods == null ? 0 : AuthMethods.length];
    system.fpc_copy_shallow_array(AuthMethods, lcopy, -1, -1);
    AuthMethods = lcopy;
    Object[] args = new Object[5];
    args[0] = Sender;
    args[1] = Conn;
    args[2] = AuthMethods;
    // AuthMethod is not copied, so writes to it by the handler are visible to the caller.
    args[3] = AuthMethod;
    args[4] = Cancel;
    invokeObjectFunc(args);
  }

  public static interface Callback 
  {
    public void tsbsshSocksAuthMethodChooseEventCallback(TObject Sender, TElSSHForwardedConnection Conn, int [] AuthMethods, int [] AuthMethod, TSBBoolean Cancel);
  }

  public TSBSSHSocksAuthMethodChooseEvent(Object impl, String methodName, Class[] paramtypes)
  {
    super(impl, methodName, paramtypes);
  }

  public TSBSSHSocksAuthMethodChooseEvent(TMethod meth)
  {
    super(meth);
  }

  public TSBSSHSocksAuthMethodChooseEvent()
  {
    super();
  }

  public TSBSSHSocksAuthMethodChooseEvent(Callback intf)
  {
    try
    {
    Class[] paramTypes = new Class[5];
    paramTypes[0] = TObject.class;
    paramTypes[1] = TElSSHForwardedConnection.class;
    // "[I" is the JVM name of int[]. Class.forName declares a checked exception, hence the
    // surrounding try.
    paramTypes[2] = Class.forName("[I");
    paramTypes[3] = Class.forName("[I");
    paramTypes[4] = TSBBoolean.class;
    FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbsshSocksAuthMethodChooseEventCallback", paramTypes);
    delegate.method.fpcDeepCopy(this.method);
    }
    catch (Throwable exc)
    {
      throw rethrow(exc);
    }
  }

  /**
   * Erasure makes the cast to T unchecked, so checked exceptions escape the constructor without
   * being declared. The RuntimeException return type only lets callers write "throw rethrow(exc)".
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable exc) throws T
  {
    throw (T) exc;
  }
}
