/*
 * Wraps a callback for an error on a forwarded connection, taking the sender, the
 * TElSSHForwardedConnection and an int error code. It can be built from an object and method name,
 * a TMethod, or a Callback implementation, whose single method is bound by name. invoke passes all
 * three arguments in that order.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBSSHConnectionErrorEvent extends FpcBaseProcVarType
{
  public TSBSSHConnectionErrorEvent(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }
  
  public TSBSSHConnectionErrorEvent(TMethod meth) {
    super(meth);
  }
  
  public TSBSSHConnectionErrorEvent() {
    super();
  }
  
  public final void invoke(org.freepascal.rtl.TObject Sender, TElSSHForwardedConnection Conn, int ErrorCode) {
    invokeObjectFunc(new Object[] {Sender, Conn, ErrorCode});
  }
  
  public interface Callback {
    void tsbsshConnectionErrorEventCallback(org.freepascal.rtl.TObject Sender, TElSSHForwardedConnection Conn, int ErrorCode);
  }
  
  public TSBSSHConnectionErrorEvent(TSBSSHConnectionErrorEvent.Callback intf) {
    super(intf, "tsbsshConnectionErrorEventCallback", new Class[] {org.freepascal.rtl.TObject.class, TElSSHForwardedConnection.class, int.class});
  }
  
}
