/*
 * Wraps an eight-argument handler as an FpcBaseProcVarType for copying between two data objects:
 * it receives a source object and offset, a destination object and offset, one shared length, and
 * error-code and comment objects. invoke autoboxes the three long values into the argument array
 * in Callback order and hands it to invokeObjectFunc.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerCopyRemoteDataEvent extends FpcBaseProcVarType {

public interface Callback {
void tElSFTPServerCopyRemoteDataEventCallback(TObject Sender, TObject ReadFromData, long ReadFromOffset, TObject WriteToData, long WriteToOffset, long DataLength, TSBInteger ErrCode, TSBString ErrComment);
}

public TElSFTPServerCopyRemoteDataEvent(Object inst, String methodName, Class[] argTypes) {
super(inst, methodName, argTypes);
}

public TElSFTPServerCopyRemoteDataEvent(TMethod meth) {
super(meth);
}

public TElSFTPServerCopyRemoteDataEvent() {
}

public final void invoke(TObject Sender, TObject ReadFromData, long ReadFromOffset, TObject WriteToData, long WriteToOffset, long DataLength, TSBInteger ErrCode, TSBString ErrComment) {
Object[] args = new Object[8];
/* object:TObject */
args[0] = Sender;
/* object:TObject */
args[1] = ReadFromData;
/* longint:int64 */
args[2] = ReadFromOffset;
/* object:TObject */
args[3] = WriteToData;
/* longint:int64 */
args[4] = WriteToOffset;
/* longint:int64 */
args[5] = DataLength;
/* object:TSBInteger */
args[6] = ErrCode;
/* object:TSBString */
args[7] = ErrComment;
invokeObjectFunc(args);
}

public TElSFTPServerCopyRemoteDataEvent(Callback intf) {
// The Class array lists long.class three times, for the read offset, the write offset and the
// length, matching the primitive longs of the Callback method that the by-name lookup must find.
new FpcBaseProcVarType(intf, "tElSFTPServerCopyRemoteDataEventCallback", new Class[] {TObject.class, TObject.class, long.class, TObject.class, long.class, long.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(method);
}

}
