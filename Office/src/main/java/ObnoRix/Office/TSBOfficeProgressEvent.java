/*
 * Wraps a method reference that takes a sender and a percentage and returns a boolean; invoke
 * boxes both arguments, calls through the base class and unboxes the Boolean result.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBOfficeProgressEvent extends FpcBaseProcVarType {

  public TSBOfficeProgressEvent(Object obj, String methodName, Class[] argTypes) {
    super(obj, methodName, argTypes);
  }

  public TSBOfficeProgressEvent(TMethod meth) {
    super(meth);
  }

  public TSBOfficeProgressEvent() {
    super();
  }

  public final boolean invoke(TObject Sender, int Percent) {
    boolean result = false;
    Object[] args = new Object[2];
    args[0] = Sender;
    args[1] = Percent;
    result = ((Boolean)invokeObjectFunc(args)).booleanValue();
    return result;
  }

  public interface Callback {

    boolean tsbOfficeProgressEventCallback(TObject Sender, int Percent);
  }

  /**
   * The argument types TObject and int must match the Callback method exactly for the named method
   * to be bound.
   */
  public TSBOfficeProgressEvent(Callback intf) {
    // bind the callback through a temporary proc var and copy its method into this one
    new FpcBaseProcVarType(intf, "tsbOfficeProgressEventCallback", new Class[] { TObject.class, Integer.TYPE }).method
        .fpcDeepCopy(method);
  }
}
