/*
 * Adapts a Callback implementation into a procedure-variable object. invoke then forwards a sender
 * and a CMS signature to the handler's tsbFullPKISignatureEventCallback and returns its boolean.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFullPKISignatureEvent extends FpcBaseProcVarType {

  public TSBFullPKISignatureEvent(Object inst, String methodName, Class[] arguments) {
    super(inst, methodName, arguments);
  }

  public TSBFullPKISignatureEvent(TMethod meth) {
    super(meth);
  }

  public TSBFullPKISignatureEvent() {
    super();
  }

  public interface Callback {
    public boolean tsbFullPKISignatureEventCallback(TObject Sender, TElCMSSignature Signature);
  }

public TSBFullPKISignatureEvent (Callback handler) {


    // Class literals are used here, unlike the Class.forName lookups in the other callback, so no
    // checked exception has to be caught.
    Class[] args = new Class[2];
    args[0] = TObject.class;
    args[1] = TElCMSSignature.class;

    FpcBaseProcVarType methodObj = new FpcBaseProcVarType(handler, "tsbFullPKISignatureEventCallback", args);

    // The handler's method binding is copied into this object, so the temporary wrapper is not
    // kept.
    methodObj.method.fpcDeepCopy(this.method);


}


        public final boolean invoke (TObject Sender, TElCMSSignature Signature) {
      boolean result = false;

        Object argsArr[] = new Object[2];
    argsArr[0] = Sender;
    argsArr[1] = Signature;

            // The result is unboxed from the Object that invokeObjectFunc returns.
            result = (boolean)invokeObjectFunc(argsArr);
        return result;
    }
}
