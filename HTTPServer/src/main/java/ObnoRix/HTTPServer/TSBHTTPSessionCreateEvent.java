/*
 * Holds a bound handler for session creation that takes the sender, the request parameters, the
 * session and a cookie string. The Callback constructor binds a handler object, and invoke
 * forwards the four values positionally.
 */
package ObnoRix.HTTPServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPSessionCreateEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    void tsbhttpSessionCreateEventCallback(TObject Sender, TElHTTPServerRequestParams RequestInfo, TElHTTPSession Session, String Cookie);
  }
  
  public TSBHTTPSessionCreateEvent( Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public TSBHTTPSessionCreateEvent( TMethod meth)
  {
    super(meth);
  }

  public TSBHTTPSessionCreateEvent()
  {
    super();
  }

  public final void invoke( TObject Sender, TElHTTPServerRequestParams RequestInfo, TElHTTPSession Session, String Cookie)
  {
    // There are four slots, filled in the order of the Callback parameters.
    Object[] args = new Object[4];
    args[0] = Sender;
    args[1] = RequestInfo;
    args[2] = Session;
    args[3] = Cookie;
    invokeObjectFunc(args);
  }


  public TSBHTTPSessionCreateEvent( Callback intf)
  {
    super();
    Class[] types = new Class[4];
    types[0] = TObject.class;
    types[1] = TElHTTPServerRequestParams.class;
    types[2] = TElHTTPSession.class;
    types[3] = String.class;
    // The name string and the four-entry types array must match tsbhttpSessionCreateEventCallback
    // exactly, or the lookup by name and types cannot find the method.
    FpcBaseProcVarType temp = new FpcBaseProcVarType(intf,  "tsbhttpSessionCreateEventCallback", types);
    temp.method.fpcDeepCopy(method);
  }

}
