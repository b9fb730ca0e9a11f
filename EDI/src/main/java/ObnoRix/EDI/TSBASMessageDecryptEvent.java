/*
 * Wraps a handler that takes a sender and a TElASMessageDecryptor in an FpcBaseProcVarType. The
 * handler is bound by a TMethod, by an owner with a method name and parameter classes, or by a
 * Callback, and is fired through invoke.
 */
package ObnoRix.EDI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBASMessageDecryptEvent extends FpcBaseProcVarType {
  public TSBASMessageDecryptEvent(Object methodOwner, String string, Class[] classes) {
    super(methodOwner, string, classes);
  }

  public TSBASMessageDecryptEvent(TMethod method) {
       super(method);
  }

  public TSBASMessageDecryptEvent() {
       super();
  }

  /**
   * Puts the arguments into an Object array in the Callback's parameter order and passes it to
   * invokeObjectFunc.
   */
  public final void invoke(TObject Sender, TElASMessageDecryptor Decryptor) {
       Object[] args = new Object[2];
       args[0] = Sender;
       args[1] = Decryptor;
       invokeObjectFunc(args);
  }

  public interface Callback {
       void tsbasMessageDecryptEventCallback(TObject Sender,
                                             TElASMessageDecryptor Decryptor);

  }

  /**
   * The name string and Class array repeat the Callback method's signature, so they must change
   * with it.
   */
  public TSBASMessageDecryptEvent(Callback callback) {
       // bind the callback through a temporary procvar and copy its method into this one
       new FpcBaseProcVarType(callback, "tsbasMessageDecryptEventCallback",
             new Class[]{TObject.class, TElASMessageDecryptor.class}
       ).method.fpcDeepCopy(method);
  }

}
