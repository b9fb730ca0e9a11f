/*
 * Wraps a handler that takes a sender and a TElASMessageSigner in an FpcBaseProcVarType. The
 * handler is bound by a TMethod, by an owner with a method name and parameter classes, or by a
 * Callback, and is fired through invoke.
 */
package ObnoRix.EDI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBASMessageSignEvent extends FpcBaseProcVarType {
  public TSBASMessageSignEvent(Object methodOwner, String string, Class[] classes) {
    super(methodOwner, string, classes);
  }

  public TSBASMessageSignEvent(TMethod method) {
       super(method);
  }

  public TSBASMessageSignEvent() {
       super();
  }

  /**
   * Puts the arguments into an Object array in the Callback's parameter order and passes it to
   * invokeObjectFunc.
   */
  public final void invoke(TObject Sender, TElASMessageSigner Signer) {
       Object[] args = new Object[2];
       args[0] = Sender;
       args[1] = Signer;
       invokeObjectFunc(args);
  }

  public interface Callback {
       void tsbasMessageSignEventCallback(TObject Sender,
                                          TElASMessageSigner Signer);

  }

  /**
   * The name string and Class array repeat the Callback method's signature, so they must change
   * with it.
   */
  public TSBASMessageSignEvent(Callback callback) {
       // bind the callback through a temporary procvar and copy its method into this one
       new FpcBaseProcVarType(callback, "tsbasMessageSignEventCallback",
             new Class[]{TObject.class, TElASMessageSigner.class}
       ).method.fpcDeepCopy(method);
  }

}
