/*
 * Wraps a handler as an FpcBaseProcVarType that receives a sender, a search-record object, and
 * error-code and comment objects, and calls it through invoke.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerFindCloseEvent extends FpcBaseProcVarType {

public interface Callback {
void tElSFTPServerFindCloseEventCallback(TObject Sender, TObject SearchRec, TSBInteger ErrorCode, TSBString Comment);
}

public TElSFTPServerFindCloseEvent(Object inst, String methodName, Class[] argTypes) {
super(inst, methodName, argTypes);
}

public TElSFTPServerFindCloseEvent(TMethod meth) {
super(meth);
}

public TElSFTPServerFindCloseEvent() {
}

public final void invoke(TObject Sender, TObject SearchRec, TSBInteger ErrorCode, TSBString Comment) {
// Each call builds a fresh four-slot array, whose order matches both Callback and the Class array
// in the Callback constructor.
Object[] args = new Object[4];
/* object:TObject */
args[0] = Sender;
/* object:TObject */
args[1] = SearchRec;
/* object:TSBInteger */
args[2] = ErrorCode;
/* object:TSBString */
args[3] = Comment;
invokeObjectFunc(args);
}

public TElSFTPServerFindCloseEvent(Callback intf) {
// The other constructors forward to FpcBaseProcVarType. This one instead copies the method of a
// wrapper built around intf.
new FpcBaseProcVarType(intf, "tElSFTPServerFindCloseEventCallback", new Class[] {TObject.class, TObject.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(method);
}

}
