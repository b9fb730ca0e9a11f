/*
 * Holds a bound handler for a session event on a request. invoke forwards the sender, the request
 * parameters and the session as a three-element array to whatever method this instance was bound
 * to.
 */
package ObnoRix.HTTPServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPSessionEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    void tsbhttpSessionEventCallback(TObject Sender, TElHTTPServerRequestParams RequestInfo, TElHTTPSession Session);
  }
  
  public TSBHTTPSessionEvent( Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public TSBHTTPSessionEvent( TMethod meth)
  {
    super(meth);
  }

  public TSBHTTPSessionEvent()
  {
    super();
  }

  public final void invoke( TObject Sender, TElHTTPServerRequestParams RequestInfo, TElHTTPSession Session)
  {
    Object[] args = new Object[3];
    args[0] = Sender;
    args[1] = RequestInfo;
    args[2] = Session;
    invokeObjectFunc(args);
  }


  public TSBHTTPSessionEvent( Callback intf)
  {
    super();
    // The types follow the order of the Callback signature, which the lookup by name and types
    // below depends on.
    Class[] types = new Class[3];
    types[0] = TObject.class;
    types[1] = TElHTTPServerRequestParams.class;
    types[2] = TElHTTPSession.class;
    FpcBaseProcVarType temp = new FpcBaseProcVarType(intf,  "tsbhttpSessionEventCallback", types);
    // Deep-copies the resolved method record into this instance's method field.
    temp.method.fpcDeepCopy(method);
  }

}
