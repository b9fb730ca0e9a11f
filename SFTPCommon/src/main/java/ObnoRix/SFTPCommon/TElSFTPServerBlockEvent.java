/*
 * Wraps a handler as an FpcBaseProcVarType so it can be called with a sender, a data object, a
 * 64-bit offset and length, an int lock mask, and error-code and comment objects. The handler is
 * bound from a target and method name, from a TMethod, or from a Callback, and invoke passes all
 * seven arguments on to it.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerBlockEvent extends FpcBaseProcVarType {

public interface Callback {
void tElSFTPServerBlockEventCallback(TObject Sender, TObject Data, long Offset, long Length, int LockMask, TSBInteger ErrorCode, TSBString Comment);
}

public TElSFTPServerBlockEvent(Object inst, String methodName, Class[] argTypes) {
super(inst, methodName, argTypes);
}

public TElSFTPServerBlockEvent(TMethod meth) {
super(meth);
}

public TElSFTPServerBlockEvent() {
}

public final void invoke(TObject Sender, TObject Data, long Offset, long Length, int LockMask, TSBInteger ErrorCode, TSBString Comment) {
Object[] args = new Object[7];
/* object:TObject */
args[0] = Sender;
/* object:TObject */
args[1] = Data;
/* longint:int64 */
args[2] = Offset;
/* longint:int64 */
args[3] = Length;
/* longint:integer */
args[4] = LockMask;
/* object:TSBInteger */
args[5] = ErrorCode;
/* object:TSBString */
args[6] = Comment;
invokeObjectFunc(args);
}

public TElSFTPServerBlockEvent(Callback intf) {
// The Class array must match the Callback method's parameters for the by-name binding to find it.
new FpcBaseProcVarType(intf, "tElSFTPServerBlockEventCallback", new Class[] {TObject.class, TObject.class, long.class, long.class, int.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(method);
}

}
