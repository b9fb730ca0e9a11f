/*
 * Wraps a handler in an FpcBaseProcVarType that supplies a TElStream through a one-slot array and
 * a TSBBoolean. The handler is bound by a TMethod, by an owner with a name and parameter classes,
 * or by a Callback, and is fired through invoke.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBASStreamRequestEvent extends FpcBaseProcVarType {
  public TSBASStreamRequestEvent(Object methodOwner, String string, Class[] classes) {
    super(methodOwner, string, classes);
  }

  public TSBASStreamRequestEvent(TMethod method) {
       super(method);
  }

  public TSBASStreamRequestEvent() {
       super();
  }

  public final void invoke(TObject Sender, TElStream[] Stream,
                           TSBBoolean FreeOnFinish) {
       // Clears the slot first, so if the handler assigns no stream, the caller reads null. A null
       // or empty Stream array throws here, before the handler runs.
       Stream[0] = null;
       Object[] args = new Object[3];
       args[0] = Sender;
       // The same array and TSBBoolean references are passed, so values the handler writes come
       // back to the caller.
       args[1] = Stream;
       args[2] = FreeOnFinish;
       invokeObjectFunc(args);
  }

  public interface Callback {
       void tsbasStreamRequestEventCallback(TObject Sender,
                                            TElStream[] Stream,
                                            TSBBoolean FreeOnFinish);

  }

  public TSBASStreamRequestEvent(Callback callback) {
       // bind the callback through a temporary procvar and copy its method into this one
       new FpcBaseProcVarType(callback, "tsbasStreamRequestEventCallback",
             new Class[]{TObject.class, TElStream[].class, TSBBoolean.class}
       ).method.fpcDeepCopy(method);
  }

}
