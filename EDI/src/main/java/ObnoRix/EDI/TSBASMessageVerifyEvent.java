/*
 * Wraps a handler that takes a sender and a TElASMessageVerifier in an FpcBaseProcVarType. The
 * handler is bound by a TMethod, by an owner with a method name and parameter classes, or by a
 * Callback, and is fired through invoke.
 */
package ObnoRix.EDI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBASMessageVerifyEvent extends FpcBaseProcVarType {
  public TSBASMessageVerifyEvent(Object methodOwner, String string, Class[] classes) {
    super(methodOwner, string, classes);
  }

  public TSBASMessageVerifyEvent(TMethod method) {
       super(method);
  }

  public TSBASMessageVerifyEvent() {
       super();
  }

  /**
   * Puts the arguments into an Object array in the Callback's parameter order and passes it to
   * invokeObjectFunc.
   */
  public final void invoke(TObject Sender, TElASMessageVerifier Verifier) {
       Object[] args = new Object[2];
       args[0] = Sender;
       args[1] = Verifier;
       invokeObjectFunc(args);
  }

  public interface Callback {
       void tsbasMessageVerifyEventCallback(TObject Sender,
                                            TElASMessageVerifier Verifier);

  }

  /**
   * The name string and Class array repeat the Callback method's signature, so they must change
   * with it.
   */
  public TSBASMessageVerifyEvent(Callback callback) {
       // bind the callback through a temporary procvar and copy its method into this one
       new FpcBaseProcVarType(callback, "tsbasMessageVerifyEventCallback",
             new Class[]{TObject.class, TElASMessageVerifier.class}
       ).method.fpcDeepCopy(method);
  }

}
