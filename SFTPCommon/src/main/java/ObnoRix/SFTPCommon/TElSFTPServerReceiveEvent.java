/*
 * Passes a receive call to a bound handler. The sender, a byte buffer, a size limit and a Written
 * holder are packed in that order for invokeObjectFunc. The Callback constructor turns a Java
 * object implementing Callback into the handler.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerReceiveEvent extends FpcBaseProcVarType
{

    public TElSFTPServerReceiveEvent(Object obj, String MethodName, Class[] ParamTypes)
    {
        super(obj, MethodName, ParamTypes);
    }

    public TElSFTPServerReceiveEvent(TMethod method)
    {
        super(method);
    }

    public TElSFTPServerReceiveEvent()
    {
        super();
    }

    /**
     * Buffer is the caller's own array and MaxSize reaches the handler as a boxed copy. Only the
     * buffer contents and Written can therefore carry anything back after the call.
     */
    public final void invoke(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)
    {
        Object[] params = new Object[4];
        params[0] = Sender;
        params[1] = Buffer;
        params[2] = MaxSize;
        params[3] = Written;
        invokeObjectFunc(params);
    }

    public TElSFTPServerReceiveEvent(TElSFTPServerReceiveEvent.Callback callback)
    {
        super();
        // Bind the callback through a temporary and copy its method reference into this one.
        new FpcBaseProcVarType(callback, "tElSFTPServerReceiveEventCallback",
            new Class[]{TObject.class, byte[].class, int.class, TSBInteger.class}).method.fpcDeepCopy(this.method);
    }

    public interface Callback
    {

        public void tElSFTPServerReceiveEventCallback(TObject Sender, byte[] Buffer, int MaxSize,
            TSBInteger Written);

    }

}
