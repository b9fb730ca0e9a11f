/*
 * Wraps a receipt-error handler in an FpcBaseProcVarType. The handler receives a sender, a numeric
 * code, a message, a critical flag and a TSBBoolean. It is bound by a TMethod, by an owner with a
 * name and parameter classes, or by a Callback, and is fired through invoke.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBASReceiptErrorEvent extends FpcBaseProcVarType {
  public TSBASReceiptErrorEvent(Object methodOwner, String string, Class[] classes) {
    super(methodOwner, string, classes);
  }

  public TSBASReceiptErrorEvent(TMethod method) {
       super(method);
  }

  public TSBASReceiptErrorEvent() {
       super();
  }

  /**
   * Code and Critical are autoboxed into the array. Ignore is placed as the same reference, so a
   * value the handler sets on it can be read by the caller after invoke returns.
   */
  public final void invoke(TObject Sender, int Code, String Message,
                           boolean Critical, TSBBoolean Ignore) {
       Object[] args = new Object[5];
       args[0] = Sender;
       args[1] = Code;
       args[2] = Message;
       args[3] = Critical;
       args[4] = Ignore;
       invokeObjectFunc(args);
  }

  public interface Callback {
       void tsbasReceiptErrorEventCallback(TObject Sender, int Code,
                                           String Message, boolean Critical,
                                           TSBBoolean Ignore);

  }

  /**
   * The five classes must follow the Callback parameters in order, with primitives given as
   * int.class and boolean.class.
   */
  public TSBASReceiptErrorEvent(Callback callback) {
       // bind the callback through a temporary procvar and copy its method into this one
       new FpcBaseProcVarType(callback, "tsbasReceiptErrorEventCallback",
             new Class[]{TObject.class, int.class, String.class, boolean.class,
             TSBBoolean.class}
       ).method.fpcDeepCopy(method);
  }

}
