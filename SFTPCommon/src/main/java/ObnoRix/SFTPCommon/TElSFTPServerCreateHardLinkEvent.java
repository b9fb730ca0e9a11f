/*
 * Wraps a handler as an FpcBaseProcVarType that receives a sender, the new link path, the existing
 * path, and error-code and comment objects.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerCreateHardLinkEvent extends FpcBaseProcVarType {

public interface Callback {
void tElSFTPServerCreateHardLinkEventCallback(TObject Sender, String NewLinkPath, String ExistingPath, TSBInteger ErrorCode, TSBString Comment);
}

public TElSFTPServerCreateHardLinkEvent(Object inst, String methodName, Class[] argTypes) {
super(inst, methodName, argTypes);
}

public TElSFTPServerCreateHardLinkEvent(TMethod meth) {
super(meth);
}

public TElSFTPServerCreateHardLinkEvent() {
}

public final void invoke(TObject Sender, String NewLinkPath, String ExistingPath, TSBInteger ErrorCode, TSBString Comment) {
// NewLinkPath goes before ExistingPath, matching Callback. Both are Strings, so swapping them
// would still compile and still bind, yet each path would reach the other's parameter.
Object[] args = new Object[5];
/* object:TObject */
args[0] = Sender;
args[1] = NewLinkPath;
args[2] = ExistingPath;
/* object:TSBInteger */
args[3] = ErrorCode;
/* object:TSBString */
args[4] = Comment;
invokeObjectFunc(args);
}

public TElSFTPServerCreateHardLinkEvent(Callback intf) {
// No superclass argument is passed here. The target comes from the temporary wrapper's method,
// deep-copied into this instance's.
new FpcBaseProcVarType(intf, "tElSFTPServerCreateHardLinkEventCallback", new Class[] {TObject.class, String.class, String.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(method);
}

}
