/*
 * Wraps a handler as an FpcBaseProcVarType. It receives a sender, a request string, a byte array
 * with an int offset and size, a TElStream named Response, and error-code and comment objects, and
 * invoke forwards all eight in Callback order.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerExtendedRequestEvent extends FpcBaseProcVarType {

public interface Callback {
void tElSFTPServerExtendedRequestEventCallback(TObject Sender, String Request, byte[] Buffer, int BufferOffset, int Size, TElStream Response, TSBInteger ErrorCode, TSBString Comment);
}

public TElSFTPServerExtendedRequestEvent(Object inst, String methodName, Class[] argTypes) {
super(inst, methodName, argTypes);
}

public TElSFTPServerExtendedRequestEvent(TMethod meth) {
super(meth);
}

public TElSFTPServerExtendedRequestEvent() {
}

public final void invoke(TObject Sender, String Request, byte[] Buffer, int BufferOffset, int Size, TElStream Response, TSBInteger ErrorCode, TSBString Comment) {
Object[] args = new Object[8];
/* object:TObject */
args[0] = Sender;
args[1] = Request;
// The byte array is stored by reference, so the handler sees the caller's own array. BufferOffset
// and Size go beside it as separate boxed ints and are not checked here.
args[2] = Buffer;
/* longint:integer */
args[3] = BufferOffset;
/* longint:integer */
args[4] = Size;
/* object:TElStream */
args[5] = Response;
/* object:TSBInteger */
args[6] = ErrorCode;
/* object:TSBString */
args[7] = Comment;
invokeObjectFunc(args);
}

public TElSFTPServerExtendedRequestEvent(Callback intf) {
// byte[].class, then two int.class entries, must mirror the Callback method's array, offset and
// size parameters.
new FpcBaseProcVarType(intf, "tElSFTPServerExtendedRequestEventCallback", new Class[] {TObject.class, String.class, byte[].class, int.class, int.class, TElStream.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(method);
}

}
