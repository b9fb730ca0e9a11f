/*
 * Wraps a handler as an FpcBaseProcVarType taking a sender, source and destination path strings,
 * an overwrite flag, and error-code and comment objects. invoke passes the six values through
 * invokeObjectFunc in Callback order.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerCopyRemoteFileEvent extends FpcBaseProcVarType {

public interface Callback {
void tElSFTPServerCopyRemoteFileEventCallback(TObject Sender, String Source, String Destination, boolean Overwrite, TSBInteger ErrCode, TSBString ErrComment);
}

public TElSFTPServerCopyRemoteFileEvent(Object inst, String methodName, Class[] argTypes) {
super(inst, methodName, argTypes);
}

public TElSFTPServerCopyRemoteFileEvent(TMethod meth) {
super(meth);
}

public TElSFTPServerCopyRemoteFileEvent() {
}

public final void invoke(TObject Sender, String Source, String Destination, boolean Overwrite, TSBInteger ErrCode, TSBString ErrComment) {
// Overwrite is autoboxed to a Boolean when it is stored in this Object array, while the path
// Strings go in as they are.
Object[] args = new Object[6];
/* object:TObject */
args[0] = Sender;
args[1] = Source;
args[2] = Destination;
/* boolean:boolean */
args[3] = Overwrite;
/* object:TSBInteger */
args[4] = ErrCode;
/* object:TSBString */
args[5] = ErrComment;
invokeObjectFunc(args);
}

public TElSFTPServerCopyRemoteFileEvent(Callback intf) {
// The binding relies on boolean.class here, matching the primitive flag of the Callback method;
// Boolean.class would describe a different signature.
new FpcBaseProcVarType(intf, "tElSFTPServerCopyRemoteFileEventCallback", new Class[] {TObject.class, String.class, String.class, boolean.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(method);
}

}
