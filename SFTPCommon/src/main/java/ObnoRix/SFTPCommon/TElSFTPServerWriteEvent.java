/*
 * Wraps a server-side write handler as a callable procedure object. invoke packs the sender, the
 * data object, the file offset, the buffer slice, and the by-reference error code and comment into
 * an eight-element array, then passes it to the base class for dispatch. The Callback interface
 * lets a plain Java object serve as the handler.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public  final class TElSFTPServerWriteEvent extends FpcBaseProcVarType {
public TElSFTPServerWriteEvent(Object inst, String methodName, Class[] argTypes) {
 super(inst, methodName, argTypes);
 }

 public TElSFTPServerWriteEvent(TMethod meth) {
 super(meth);
 }

 public TElSFTPServerWriteEvent() {
 super();
 }

 public final void invoke(TObject Sender, TObject Data, long Offset, byte[] Buffer, int BufferOffset, int Count, TSBInteger ErrorCode, TSBString Comment){
Object args[] = new Object[8];
args[0]=Sender;
args[1]=Data;
// Offset, BufferOffset and Count are boxed to Long and Integer when stored in the Object array.
args[2]=Offset;
args[3]=Buffer;
args[4]=BufferOffset;
args[5]=Count;
args[6]=ErrorCode;
args[7]=Comment;

 invokeObjectFunc(args);
 }

 public interface Callback {
public void tElSFTPServerWriteEventCallback(TObject Sender, TObject Data, long Offset, byte[] Buffer, int BufferOffset, int Count, TSBInteger ErrorCode, TSBString Comment);
}

public TElSFTPServerWriteEvent(Callback intf){
          // The method name and type array mirror the Callback declaration in order, including
          // primitive long and int.
          super(intf, "tElSFTPServerWriteEventCallback", new Class[]{TObject.class,TObject.class,long.class,byte[].class,int.class,int.class,TSBInteger.class,TSBString.class});
        }
}
