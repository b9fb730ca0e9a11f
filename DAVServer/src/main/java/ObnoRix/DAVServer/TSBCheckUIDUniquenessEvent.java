/*
 * Wraps a handler taking a sender, a URL, a principal, a property list and a TSBBoolean Unique
 * holder. It can be bound by object and method name, from a TMethod, or from a Callback
 * implementation, and invoke forwards its arguments in the declared order.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.DAVCommon.TElDirInfoPropertiesList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBCheckUIDUniquenessEvent extends FpcBaseProcVarType {
  public interface Callback {
    void tsbCheckUIDUniquenessEventCallback(TObject Sender, String URL, TElWebDAVPrincipal Principal,
        TElDirInfoPropertiesList PropList, TSBBoolean Unique);
  }

  public TSBCheckUIDUniquenessEvent(Object aObject, String aMethodName, Class[] aParameterTypes) {
    super(aObject, aMethodName, aParameterTypes);
  }

  public TSBCheckUIDUniquenessEvent(TMethod aMethod) {
    super(aMethod);
  }

  public TSBCheckUIDUniquenessEvent() {
  }

  /**
   * The Class array repeats the interface method's parameter types in order, since binding is by
   * that method's name and signature.
   */
  public TSBCheckUIDUniquenessEvent(Callback aCallback) {
   super(aCallback, "tsbCheckUIDUniquenessEventCallback", 
         new Class[] { TObject.class, String.class, 
         TElWebDAVPrincipal.class, TElDirInfoPropertiesList.class, 
         TSBBoolean.class });
  }

  public final void invoke(TObject Sender, String URL, TElWebDAVPrincipal Principal,
      TElDirInfoPropertiesList PropList, TSBBoolean Unique) {
    invokeObjectFunc(new Object[] { Sender, URL, Principal, PropList, Unique });
  }
}
