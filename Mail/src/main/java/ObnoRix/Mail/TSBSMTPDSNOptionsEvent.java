/*
 * Wraps a target method as an event taking a sender, a RcptTo string and a short array; invoke
 * packs those three arguments, in that order, into an object array for the base class to call.
 */
package ObnoRix.Mail;

public final class TSBSMTPDSNOptionsEvent extends org.freepascal.rtl.FpcBaseProcVarType {
public interface Callback {
    void tsbsmtpdsnOptionsEventCallback(org.freepascal.rtl.TObject sender, String RcptTo, short[] Options);
}
public TSBSMTPDSNOptionsEvent(java.lang.Object inst, String methodName, Class[] argTypes) {
  super(inst, methodName, argTypes);
}

public TSBSMTPDSNOptionsEvent(org.freepascal.rtl.TMethod meth) {
  super(meth);
}

public TSBSMTPDSNOptionsEvent() {
}

public final void invoke(org.freepascal.rtl.TObject sender, String RcptTo, short[] Options) {
  invokeObjectFunc(new java.lang.Object[] {
    sender,
    RcptTo,
    Options
  });
}

/**
 * The method name and argument types must match the Callback interface exactly, or the base class
 * cannot bind the method.
 */
public TSBSMTPDSNOptionsEvent(Callback callback) {
  super(callback, "tsbsmtpdsnOptionsEventCallback", new Class[] { org.freepascal.rtl.TObject.class, String.class, short[].class });
}

}
