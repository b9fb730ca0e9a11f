/*
 * Wraps a handler that returns a path. invoke has no input path and passes only the sender, a
 * TSBString for the path, an error code and a comment.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerReturnPathEvent extends FpcBaseProcVarType
{
    public TElSFTPServerReturnPathEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerReturnPathEvent()
    {
        //nothing to do
    }

    public TElSFTPServerReturnPathEvent(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * The class list has four entries and contains no String. This is the shortest signature among
     * these SFTP server events apart from the vendor-ID one.
     */
    public TElSFTPServerReturnPathEvent(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerReturnPathEventCallback", 
        new Class []{TObject.class, TSBString.class, TSBInteger.class, TSBString.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, TSBString aPath, TSBInteger aErrCode, TSBString aErrComment)
    {
        // Each of the three TSBString and TSBInteger arguments is passed as the same reference the
        // caller supplied.
        this.invokeObjectFunc(
            new Object[]{aSender, aPath, aErrCode, aErrComment});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerReturnPathEventCallback(TObject aSender, TSBString aPath, TSBInteger aErrCode, TSBString aErrComment);
    }
    // </editor-fold>
}
