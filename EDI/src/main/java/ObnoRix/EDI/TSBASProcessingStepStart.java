/*
 * Wraps a handler in an FpcBaseProcVarType that is told a processing step is starting and whether
 * progress is available for it. The handler is bound by a TMethod, by an owner with a method name
 * and parameter classes, or by a Callback, and is fired through invoke.
 */
package ObnoRix.EDI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBASProcessingStepStart extends FpcBaseProcVarType {
  public TSBASProcessingStepStart(Object methodOwner, String string, Class[] classes) {
    super(methodOwner, string, classes);
  }

  public TSBASProcessingStepStart(TMethod method) {
       super(method);
  }

  public TSBASProcessingStepStart() {
       super();
  }

  /**
   * Builds a three-element array in Callback order. ProgressAvailable is autoboxed to Boolean as
   * the third element.
   */
  public final void invoke(TObject Sender, TSBASMessageProcessingStep Step,
                           boolean ProgressAvailable) {
       Object[] args = new Object[3];
       args[0] = Sender;
       args[1] = Step;
       args[2] = ProgressAvailable;
       invokeObjectFunc(args);
  }

  public interface Callback {
       void tsbasProcessingStepStartCallback(TObject Sender,
                                             TSBASMessageProcessingStep Step,
                                             boolean ProgressAvailable);

  }

  /**
   * boolean.class, not Boolean.class, matches the primitive parameter declared in Callback.
   */
  public TSBASProcessingStepStart(Callback callback) {
       // bind the callback through a temporary procvar and copy its method into this one
       new FpcBaseProcVarType(callback, "tsbasProcessingStepStartCallback",
             new Class[]{TObject.class, TSBASMessageProcessingStep.class,
             boolean.class}
       ).method.fpcDeepCopy(method);
  }

}
