/*
 * Holds a bound handler that is called once a WebSocket connection is established and receives the
 * sender and the WebSocket server object. Either a Callback implementation or an explicit
 * instance, method name and type list can be bound.
 */
package ObnoRix.HTTPServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPWebSocketConnectionEstablishedEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    void tsbhttpWebSocketConnectionEstablishedEventCallback(TObject Sender, TElWebSocketServer WSServer);
  }
  
  public TSBHTTPWebSocketConnectionEstablishedEvent( Object inst, String methodName, Class[] argTypes)
  {
    // argTypes must list the target method's two parameter types, in order, for the binding to
    // resolve.
    super(inst, methodName, argTypes);
  }

  public TSBHTTPWebSocketConnectionEstablishedEvent( TMethod meth)
  {
    super(meth);
  }

  public TSBHTTPWebSocketConnectionEstablishedEvent()
  {
    super();
  }

  public final void invoke( TObject Sender, TElWebSocketServer WSServer)
  {
    // There are two slots, with the sender first, matching the Callback order.
    Object[] args = new Object[2];
    args[0] = Sender;
    args[1] = WSServer;
    invokeObjectFunc(args);
  }


  public TSBHTTPWebSocketConnectionEstablishedEvent( Callback intf)
  {
    super();
    Class[] types = new Class[2];
    types[0] = TObject.class;
    types[1] = TElWebSocketServer.class;
    FpcBaseProcVarType temp = new FpcBaseProcVarType(intf,  "tsbhttpWebSocketConnectionEstablishedEventCallback", types);
    temp.method.fpcDeepCopy(method);
  }

}
