/*
 * Wraps a handler that seeks to a line number in an object given by the data argument. invoke
 * passes the sender, the data, a long line number, an error code and a comment.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerTextSeekEvent extends FpcBaseProcVarType
{
    public TElSFTPServerTextSeekEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerTextSeekEvent()
    {
        //nothing to do
    }

    public TElSFTPServerTextSeekEvent(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * long.class names the primitive parameter of the callback, so the Callback method must
     * declare long, not Long.
     */
    public TElSFTPServerTextSeekEvent(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerTextSeekEventCallback", 
        new Class []{TObject.class, TObject.class, long.class, TSBInteger.class, TSBString.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, TObject aData, long aLineNumber, TSBInteger aErrorCode, TSBString aComment)
    {
        // aLineNumber is autoboxed to Long when the array is built, for example 42 becomes
        // Long.valueOf(42).
        this.invokeObjectFunc(
            new Object[]{aSender, aData, aLineNumber, aErrorCode, aComment});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerTextSeekEventCallback(TObject aSender, TObject aData, long aLineNumber, TSBInteger aErrorCode, TSBString aComment);
    }
    // </editor-fold>
}
