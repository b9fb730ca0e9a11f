/*
 * Wraps a handler that takes a sender and a TElStream in an FpcBaseProcVarType. The handler is
 * bound by a TMethod, by an owner with a method name and parameter classes, or by a Callback, and
 * is fired through invoke.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBASStreamReleaseEvent extends FpcBaseProcVarType {
  public TSBASStreamReleaseEvent(Object methodOwner, String string, Class[] classes) {
    super(methodOwner, string, classes);
  }

  public TSBASStreamReleaseEvent(TMethod method) {
       super(method);
  }

  public TSBASStreamReleaseEvent() {
       super();
  }

  /**
   * Puts the arguments into an Object array in the Callback's parameter order and passes it to
   * invokeObjectFunc.
   */
  public final void invoke(TObject Sender, TElStream Stream) {
       Object[] args = new Object[2];
       args[0] = Sender;
       args[1] = Stream;
       invokeObjectFunc(args);
  }

  public interface Callback {
       void tsbasStreamReleaseEventCallback(TObject Sender, TElStream Stream);

  }

  /**
   * The name string and Class array repeat the Callback method's signature, so they must change
   * with it.
   */
  public TSBASStreamReleaseEvent(Callback callback) {
       // bind the callback through a temporary procvar and copy its method into this one
       new FpcBaseProcVarType(callback, "tsbasStreamReleaseEventCallback",
             new Class[]{TObject.class, TElStream.class}
       ).method.fpcDeepCopy(method);
  }

}
