package ObnoRix.EDI;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event wrapper for message errors, with seven handler arguments.
 */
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
   * Code and Critical are boxed into Integer and Boolean in the Object array, and the order must
   * match the Class array below.
   */
  public final void invoke(TObject Sender, int Code, String Description,
                           boolean Critical, TSBASDispositionModifier[] Modifier,
                           String[] ReportTag, TSBBoolean Ignore) {
       Object[] _$args = new Object[7];
       _$args[0] = Sender;
       _$args[1] = Code;
       _$args[2] = Description;
       _$args[3] = Critical;
       // Modifier and ReportTag are passed as the same array references, so elements the handler
       // writes reach the caller.
       _$args[4] = Modifier;
       _$args[5] = ReportTag;
       _$args[6] = Ignore;
       invokeObjectFunc(_$args);
  }

  public interface Callback {
       void tsbasMessageErrorEventCallback(TObject Sender, int Code,
                                           String Description, boolean Critical,
                                           TSBASDispositionModifier[] Modifier,
                                           String[] ReportTag,
                                           TSBBoolean Ignore);

  }

  /**
   * int.class and boolean.class must stay primitive to match the Callback signature.
   */
  public TSBASMessageErrorEvent(Callback _$callback) {
       // bind the callback through a temporary procvar and copy its method into this one
       new FpcBaseProcVarType(_$callback, "tsbasMessageErrorEventCallback",
             new Class[]{TObject.class, int.class, String.class, boolean.class,
             TSBASDispositionModifier[].class, String[].class, TSBBoolean.class}
       ).method.fpcDeepCopy(method);
  }

}
