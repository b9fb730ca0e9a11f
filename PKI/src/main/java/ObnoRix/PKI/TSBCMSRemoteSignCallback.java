/*
 * Wraps a Java Callback implementation as a procedure-variable object. Later calls to invoke are
 * dispatched by method name to tsbcmsRemoteSignCallbackCallback.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBCMSRemoteSignCallback extends FpcBaseProcVarType {

  public TSBCMSRemoteSignCallback(Object inst, String methodName, Class[] arguments) {
    super(inst, methodName, arguments);
  }

  public TSBCMSRemoteSignCallback(TMethod meth) {
    super(meth);
  }

  public TSBCMSRemoteSignCallback() {
    super();
  }

  public interface Callback {
    public boolean tsbcmsRemoteSignCallbackCallback(TObject Sender, TObject Param, byte[] Hash, byte[][] SignedHash);
  }

public TSBCMSRemoteSignCallback(Callback handler) {

    try {

      // The parameter types must match the interface method exactly for the lookup by name to
      // succeed. "[B" is byte[] and "[[B" is byte[][].
      Class[] args = new Class[4];
      args[0] = Class.forName("org.freepascal.rtl.TObject");
      args[1] = Class.forName("org.freepascal.rtl.TObject");
      args[2] = Class.forName("[B");
      args[3] = Class.forName("[[B");

      FpcBaseProcVarType methodObj = new FpcBaseProcVarType(handler, "tsbcmsRemoteSignCallbackCallback", args);

      // The resolved method is copied into this instance's own method field. The temporary wrapper
      // is then discarded.
      methodObj.method.fpcDeepCopy(this.method);
    } catch (Throwable e) {
      // Rethrows any failure unchanged, including checked ones such as ClassNotFoundException,
      // without declaring it on the constructor.
      sneakyThrow(e);
    }
  }

  @SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }


        public final boolean invoke (TObject Sender, TObject Param, byte[] Hash, byte[][] SignedHash) {
      boolean result = false;

        Object argsArr[] = new Object[4];
    argsArr[0] = Sender;
    argsArr[1] = Param;

    argsArr[2] = Hash;
    argsArr[3] = SignedHash;



            // Arguments are passed in the interface's declared order. The returned Object is
            // unboxed to boolean.
            result = (boolean)invokeObjectFunc(argsArr);
        return result;
    }
}
