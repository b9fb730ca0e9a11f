/*
 * Wraps a handler as an FpcBaseProcVarType that receives a sender, a link path, a target path, and
 * error-code and comment objects. It offers three ways to bind the handler.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerCreateSymLinkEvent extends FpcBaseProcVarType {

public interface Callback {
void tElSFTPServerCreateSymLinkEventCallback(TObject Sender, String LinkPath, String TargetPath, TSBInteger ErrorCode, TSBString Comment);
}

public TElSFTPServerCreateSymLinkEvent(Object inst, String methodName, Class[] argTypes) {
super(inst, methodName, argTypes);
}

public TElSFTPServerCreateSymLinkEvent(TMethod meth) {
super(meth);
}

public TElSFTPServerCreateSymLinkEvent() {
}

public final void invoke(TObject Sender, String LinkPath, String TargetPath, TSBInteger ErrorCode, TSBString Comment) {
// LinkPath comes before TargetPath both here and in the Class array. The two share a type, so only
// this order keeps them apart.
Object[] args = new Object[5];
/* object:TObject */
args[0] = Sender;
args[1] = LinkPath;
args[2] = TargetPath;
/* object:TSBInteger */
args[3] = ErrorCode;
/* object:TSBString */
args[4] = Comment;
invokeObjectFunc(args);
}

public TElSFTPServerCreateSymLinkEvent(Callback intf) {
// Each call creates one temporary FpcBaseProcVarType, which is dropped once its method has been
// copied.
new FpcBaseProcVarType(intf, "tElSFTPServerCreateSymLinkEventCallback", new Class[] {TObject.class, String.class, String.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(method);
}

}
