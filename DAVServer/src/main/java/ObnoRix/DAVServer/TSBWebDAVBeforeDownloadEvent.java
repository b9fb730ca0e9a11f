/*
 * Wraps a handler taking a sender, a TSBString URL and a TSBBoolean Allow holder, bound by name,
 * from a TMethod or from a Callback; invoke forwards the three arguments in that order.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWebDAVBeforeDownloadEvent extends FpcBaseProcVarType {
  public interface Callback {
    void tsbWebDAVBeforeDownloadEventCallback(TObject Sender, TSBString URL, TSBBoolean Allow);
  }
  
  public TSBWebDAVBeforeDownloadEvent(Object aObject, String aMethodName, Class[] aParameterTypes) {
    super(aObject, aMethodName, aParameterTypes);
  }

  public TSBWebDAVBeforeDownloadEvent(TMethod aMethod) {
    super(aMethod);
  }

  public TSBWebDAVBeforeDownloadEvent() {
  }

  /**
   * The Class array lists the Callback method's parameter types in order for the binding by name.
   */
  public TSBWebDAVBeforeDownloadEvent(Callback aCallback) {
    super(aCallback, "tsbWebDAVBeforeDownloadEventCallback", 
        new Class[] { TObject.class, TSBString.class, TSBBoolean.class });
  }

  public final void invoke(TObject Sender, TSBString URL, TSBBoolean Allow) {
    invokeObjectFunc(new Object[] { Sender, URL, Allow });
  }
}
