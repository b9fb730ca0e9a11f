/*
 * Holds a bound handler for getting a user's password during request authentication, which
 * receives the sender, the request parameters, a TSBString Password and a TSBBoolean Accept. The
 * Callback constructor binds by method name and types, and invoke forwards the four values in
 * order.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBOnGetUserPasswordEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    void tsbOnGetUserPasswordEventCallback(TObject Sender, TElHTTPServerRequestParams ReqParams, TSBString Password, TSBBoolean Accept);
  }
  
  /**
   * Binds an arbitrary object method from its name and parameter types. These must be TObject,
   * TElHTTPServerRequestParams, TSBString and TSBBoolean, in that order, to match what invoke
   * passes.
   */
  public TSBOnGetUserPasswordEvent( Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public TSBOnGetUserPasswordEvent( TMethod meth)
  {
    super(meth);
  }

  public TSBOnGetUserPasswordEvent()
  {
    super();
  }

  public final void invoke( TObject Sender, TElHTTPServerRequestParams ReqParams, TSBString Password, TSBBoolean Accept)
  {
    Object[] args = new Object[4];
    args[0] = Sender;
    args[1] = ReqParams;
    args[2] = Password;
    args[3] = Accept;
    invokeObjectFunc(args);
  }


  public TSBOnGetUserPasswordEvent( Callback intf)
  {
    super();
    Class[] types = new Class[4];
    types[0] = TObject.class;
    types[1] = TElHTTPServerRequestParams.class;
    types[2] = TSBString.class;
    types[3] = TSBBoolean.class;
    FpcBaseProcVarType temp = new FpcBaseProcVarType(intf,  "tsbOnGetUserPasswordEventCallback", types);
    temp.method.fpcDeepCopy(method);
  }

}
