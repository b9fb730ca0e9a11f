/*
 * Wraps a message-error handler in an FpcBaseProcVarType. The handler receives a sender, a numeric
 * code, a description, a critical flag, a disposition modifier array, a report tag array and a
 * TSBBoolean. It is bound by a TMethod, by an owner with a name and parameter classes, or by a
 * Callback, and is fired through invoke.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBASMessageErrorEvent extends FpcBaseProcVarType {
  public TSBASMessageErrorEvent(Object methodOwner, String string, Class[] classes) {
    super(methodOwner, string, classes);
  }

  public TSBASMessageErrorEvent(TMethod method) {
       super(method);
  }

  public TSBASMessageErrorEvent() {
       super();
  }

  /**
   * Code and Critical are autoboxed into the array. Modifier, ReportTag and Ignore go in as the
   * same references, not copies, so anything the handler writes into them stays visible to the
   * caller afterwards.
   */
  public final void invoke(TObject Sender, int Code, String Description,
                           boolean Critical, TSBASDispositionModifier[] Modifier,
                           String[] ReportTag, TSBBoolean Ignore) {
       Object[] args = new Object[7];
       args[0] = Sender;
       args[1] = Code;
       args[2] = Description;
       args[3] = Critical;
       args[4] = Modifier;
       args[5] = ReportTag;
       args[6] = Ignore;
       invokeObjectFunc(args);
  }

  public interface Callback {
       void tsbasMessageErrorEventCallback(TObject Sender, int Code,
                                           String Description, boolean Critical,
                                           TSBASDispositionModifier[] Modifier,
                                           String[] ReportTag,
                                           TSBBoolean Ignore);

  }

  /**
   * The seven classes must follow the Callback parameters in order, with the primitive parameters
   * given as int.class and boolean.class.
   */
  public TSBASMessageErrorEvent(Callback callback) {
       // bind the callback through a temporary procvar and copy its method into this one
       new FpcBaseProcVarType(callback, "tsbasMessageErrorEventCallback",
             new Class[]{TObject.class, int.class, String.class, boolean.class,
             TSBASDispositionModifier[].class, String[].class, TSBBoolean.class}
       ).method.fpcDeepCopy(method);
  }

}
