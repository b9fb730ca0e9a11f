/*
 * Holds a bound handler that is asked whether an OAuth2 grant type may proceed and receives the
 * sender, an ID, a scope and an Allow flag. invoke packs these four values in order and hands them
 * to invokeObjectFunc.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBOAuth2GrantTypeRequestedEvent extends FpcBaseProcVarType
{
  public interface Callback
  {
    void tsboAuth2GrantTypeRequestedEventCallback(TObject Sender, String ID, String Scope, TSBBoolean Allow);
  }
  
  public TSBOAuth2GrantTypeRequestedEvent( Object inst, String methodName, Class[] argTypes)
  {
    super(inst, methodName, argTypes);
  }

  public TSBOAuth2GrantTypeRequestedEvent( TMethod meth)
  {
    super(meth);
  }

  public TSBOAuth2GrantTypeRequestedEvent()
  {
    super();
  }

  public final void invoke( TObject Sender, String ID, String Scope, TSBBoolean Allow)
  {
    // ID and Scope are both strings, so swapping their slots would not be caught by any type check
    // and would reach the handler unnoticed.
    Object[] args = new Object[4];
    args[0] = Sender;
    args[1] = ID;
    args[2] = Scope;
    args[3] = Allow;
    invokeObjectFunc(args);
  }


  public TSBOAuth2GrantTypeRequestedEvent( Callback intf)
  {
    super();
    Class[] types = new Class[4];
    types[0] = TObject.class;
    types[1] = String.class;
    types[2] = String.class;
    types[3] = TSBBoolean.class;
    // Both String entries are needed so the lookup matches the signature with two String
    // parameters.
    FpcBaseProcVarType temp = new FpcBaseProcVarType(intf,  "tsboAuth2GrantTypeRequestedEventCallback", types);
    temp.method.fpcDeepCopy(method);
  }

}
