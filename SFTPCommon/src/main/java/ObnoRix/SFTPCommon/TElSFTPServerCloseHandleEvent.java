/*
 * Wraps a four-argument handler as an FpcBaseProcVarType taking a sender, a data object, and
 * error-code and comment objects.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerCloseHandleEvent extends FpcBaseProcVarType {

public interface Callback {
void tElSFTPServerCloseHandleEventCallback(TObject Sender, TObject Data, TSBInteger ErrorCode, TSBString Comment);
}

public TElSFTPServerCloseHandleEvent(Object inst, String methodName, Class[] argTypes) {
super(inst, methodName, argTypes);
}

public TElSFTPServerCloseHandleEvent(TMethod meth) {
super(meth);
}

public TElSFTPServerCloseHandleEvent() {
}

public final void invoke(TObject Sender, TObject Data, TSBInteger ErrorCode, TSBString Comment) {
// The array is packed in Callback parameter order and invokeObjectFunc hands it to the bound
// method, so reordering entries would pass values to the wrong parameters.
Object[] args = new Object[4];
/* object:TObject */
args[0] = Sender;
/* object:TObject */
args[1] = Data;
/* object:TSBInteger */
args[2] = ErrorCode;
/* object:TSBString */
args[3] = Comment;
invokeObjectFunc(args);
}

public TElSFTPServerCloseHandleEvent(Callback intf) {
// Binds intf's callback method by name and parameter classes, then deep-copies the temporary
// wrapper's method into this instance's method.
new FpcBaseProcVarType(intf, "tElSFTPServerCloseHandleEventCallback", new Class[] {TObject.class, TObject.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(method);
}

}
