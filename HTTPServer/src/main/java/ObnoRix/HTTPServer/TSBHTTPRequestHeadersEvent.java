/*
 * Holds a bound handler for the request-headers event. The Callback constructor binds an object by
 * its interface method name and parameter types, and invoke passes the sender, the request
 * parameters and the Accepted flag to it as a positional array.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPRequestHeadersEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    void tsbhttpRequestHeadersEventCallback(TObject Sender, TElHTTPServerRequestParams RequestInfo, TSBBoolean Accepted);
  }
  
  public TSBHTTPRequestHeadersEvent( Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public TSBHTTPRequestHeadersEvent( TMethod meth)
  {
    super(meth);
  }

  public TSBHTTPRequestHeadersEvent()
  {
    super();
  }

  public final void invoke( TObject Sender, TElHTTPServerRequestParams RequestInfo, TSBBoolean Accepted)
  {
    // The slots follow the Callback parameter order, because the array is passed positionally.
    Object[] args = new Object[3];
    args[0] = Sender;
    args[1] = RequestInfo;
    args[2] = Accepted;
    invokeObjectFunc(args);
  }


  public TSBHTTPRequestHeadersEvent( Callback intf)
  {
    super();
    Class[] types = new Class[3];
    types[0] = TObject.class;
    types[1] = TElHTTPServerRequestParams.class;
    types[2] = TSBBoolean.class;
    FpcBaseProcVarType temp = new FpcBaseProcVarType(intf,  "tsbhttpRequestHeadersEventCallback", types);
    // Copies the method record resolved in the temporary wrapper into this instance, so temp can
    // be dropped afterwards.
    temp.method.fpcDeepCopy(method);
  }

}
