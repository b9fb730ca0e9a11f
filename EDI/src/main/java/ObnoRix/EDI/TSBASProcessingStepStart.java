package ObnoRix.EDI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event wrapper fired with the sender, a processing step and a progress flag.
 */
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
   * ProgressAvailable is boxed into a Boolean, and the argument order must match the Class array
   * below.
   */
  public final void invoke(TObject Sender, TSBASMessageProcessingStep Step,
                           boolean ProgressAvailable) {
       Object[] _$args = new Object[3];
       _$args[0] = Sender;
       _$args[1] = Step;
       _$args[2] = ProgressAvailable;
       invokeObjectFunc(_$args);
  }

  public interface Callback {
       void tsbasProcessingStepStartCallback(TObject Sender,
                                             TSBASMessageProcessingStep Step,
                                             boolean ProgressAvailable);

  }

  /**
   * boolean.class must stay primitive to match the Callback parameter, and the name string must
   * equal the Callback method name.
   */
  public TSBASProcessingStepStart(Callback _$callback) {
       // bind the callback through a temporary procvar and copy its method into this one
       new FpcBaseProcVarType(_$callback, "tsbasProcessingStepStartCallback",
             new Class[]{TObject.class, TSBASMessageProcessingStep.class,
             boolean.class}
       ).method.fpcDeepCopy(method);
  }

}
