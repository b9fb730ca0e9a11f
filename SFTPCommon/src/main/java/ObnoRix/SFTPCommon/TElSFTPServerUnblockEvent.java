/*
 * Wraps a handler that releases a byte range of the object given by the data argument. invoke
 * forwards the sender, the data, the offset, the length, an error code and a comment.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerUnblockEvent extends FpcBaseProcVarType
{
    public TElSFTPServerUnblockEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerUnblockEvent()
    {
        //nothing to do
    }

    public TElSFTPServerUnblockEvent(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * The two long.class entries are the offset and the length, in that order. Both share a type,
     * so only their position keeps them apart.
     */
    public TElSFTPServerUnblockEvent(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerUnblockEventCallback", 
        new Class []{TObject.class, TObject.class, long.class, long.class, TSBInteger.class, TSBString.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, TObject aData, long aOffset, long aLength, TSBInteger aErrorCode, TSBString aComment)
    {
        // Both long values are autoboxed to Long, and aOffset must precede aLength to match the
        // class list.
        this.invokeObjectFunc(
            new Object[]{aSender, aData, aOffset, aLength, aErrorCode, aComment});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerUnblockEventCallback(TObject aSender, TObject aData, long aOffset, long aLength, TSBInteger aErrorCode, TSBString aComment);
    }
    // </editor-fold>
}
