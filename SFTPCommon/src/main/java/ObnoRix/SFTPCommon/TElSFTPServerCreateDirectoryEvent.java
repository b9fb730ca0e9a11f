/*
 * Wraps a handler as an FpcBaseProcVarType that receives a sender, a path string, a
 * TElSftpFileAttributes object, and error-code and comment objects. It can be bound by target and
 * method name, by a TMethod, or by a Callback.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerCreateDirectoryEvent extends FpcBaseProcVarType {

public interface Callback {
void tElSFTPServerCreateDirectoryEventCallback(TObject Sender, String Path, TElSftpFileAttributes Attributes, TSBInteger ErrorCode, TSBString Comment);
}

public TElSFTPServerCreateDirectoryEvent(Object inst, String methodName, Class[] argTypes) {
super(inst, methodName, argTypes);
}

public TElSFTPServerCreateDirectoryEvent(TMethod meth) {
super(meth);
}

public TElSFTPServerCreateDirectoryEvent() {
}

public final void invoke(TObject Sender, String Path, TElSftpFileAttributes Attributes, TSBInteger ErrorCode, TSBString Comment) {
// The array holds references, so the attributes and holder objects reach invokeObjectFunc as given
// and are not copied here.
Object[] args = new Object[5];
/* object:TObject */
args[0] = Sender;
args[1] = Path;
/* object:TElSftpFileAttributes */
args[2] = Attributes;
/* object:TSBInteger */
args[3] = ErrorCode;
/* object:TSBString */
args[4] = Comment;
invokeObjectFunc(args);
}

public TElSFTPServerCreateDirectoryEvent(Callback intf) {
// TElSftpFileAttributes.class must stay third, matching the Callback method's parameter list.
new FpcBaseProcVarType(intf, "tElSFTPServerCreateDirectoryEventCallback", new Class[] {TObject.class, String.class, TElSftpFileAttributes.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(method);
}

}
