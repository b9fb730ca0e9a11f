/*
 * Wraps a callback that receives the sender, a TElSSHClient and a TElSocket. It can be bound by
 * object and method name, by TMethod, or through the Callback interface. For the Callback
 * interface, the last constructor supplies the method name and parameter types for lookup. invoke
 * passes the three arguments in that order.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.TElSocket;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBSSHBeforeConnectingEvent extends FpcBaseProcVarType
{
  public TSBSSHBeforeConnectingEvent(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }
  
  public TSBSSHBeforeConnectingEvent(TMethod meth) {
    super(meth);
  }
  
  public TSBSSHBeforeConnectingEvent() {
    super();
  }
  
  public final void invoke(org.freepascal.rtl.TObject Sender, TElSSHClient Client, TElSocket Socket) {
    invokeObjectFunc(new Object[] {Sender, Client, Socket});
  }
  
  public interface Callback {
    void tsbsshBeforeConnectingEventCallback(org.freepascal.rtl.TObject Sender, TElSSHClient Client, TElSocket Socket);
  }
  
  public TSBSSHBeforeConnectingEvent(TSBSSHBeforeConnectingEvent.Callback intf) {
    super(intf, "tsbsshBeforeConnectingEventCallback", new Class[] {org.freepascal.rtl.TObject.class, TElSSHClient.class, TElSocket.class});
  }
  
}
