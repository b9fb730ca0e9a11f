/*
 * Routes a read request to a bound handler. invoke packs nine arguments in order for
 * invokeObjectFunc, and the Callback constructor adapts a Java object implementing Callback into
 * that handler.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerReadEvent extends FpcBaseProcVarType
{

    public TElSFTPServerReadEvent(Object obj, String MethodName, Class[] ParamTypes)
    {
        super(obj, MethodName, ParamTypes);
    }

    public TElSFTPServerReadEvent(TMethod method)
    {
        super(method);
    }

    public TElSFTPServerReadEvent()
    {
        super();
    }

    /**
     * Buffer goes over as the caller's own array, so bytes the handler writes into it land
     * directly in the caller's storage. Offset is boxed to Long and BufferOffset and Count to
     * Integer, so those reach the handler as copies.
     */
    public final void invoke(TObject Sender, TObject Data, long Offset, byte[] Buffer,
        int BufferOffset, int Count, TSBInteger Read, TSBInteger ErrorCode, TSBString Comment)
    {
        Object[] params = new Object[9];
        params[0] = Sender;
        params[1] = Data;
        params[2] = Offset;
        params[3] = Buffer;
        params[4] = BufferOffset;
        params[5] = Count;
        params[6] = Read;
        params[7] = ErrorCode;
        params[8] = Comment;
        invokeObjectFunc(params);
    }

    /**
     * long.class and byte[].class here mirror Offset and Buffer in the Callback signature and must
     * change together with it.
     */
    public TElSFTPServerReadEvent(TElSFTPServerReadEvent.Callback callback)
    {
        super();
        // Bind the callback through a temporary and copy its method reference into this one.
        new FpcBaseProcVarType(callback, "tElSFTPServerReadEventCallback",
            new Class[]{TObject.class, TObject.class, long.class, byte[].class, int.class,
                int.class, TSBInteger.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(this.method);
    }

    public interface Callback
    {

        public void tElSFTPServerReadEventCallback(TObject Sender, TObject Data, long Offset,
            byte[] Buffer, int BufferOffset, int Count, TSBInteger Read, TSBInteger ErrorCode,
            TSBString Comment);

    }

}
