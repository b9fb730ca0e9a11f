/*
 * Wraps a handler for a file-hash request that carries neither a path nor a data object. invoke
 * hands the sender, the check-file extension, the reply, the error code and the comment to the
 * bound method.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerRequestFileHashEvent extends FpcBaseProcVarType
{
    public TElSFTPServerRequestFileHashEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerRequestFileHashEvent()
    {
        //nothing to do
    }

    /**
     * Takes an already built TMethod and leaves all of the binding to the base class.
     */
    public TElSFTPServerRequestFileHashEvent(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * Unlike the by-handle variant, this class list has five entries and no data object. The two
     * Callback interfaces therefore differ, and one implementation cannot serve both events.
     */
    public TElSFTPServerRequestFileHashEvent(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerRequestFileHashEventCallback", 
        new Class []{TObject.class, TElSftpCheckFileExtension.class, TElSftpCheckFileReply.class, TSBInteger.class, TSBString.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, TElSftpCheckFileExtension aExtension, TElSftpCheckFileReply aReply, TSBInteger aErrCode, TSBString aErrComment)
    {
        // The packing order must match the class list: sender first, error comment last.
        this.invokeObjectFunc(
            new Object[]{aSender, aExtension, aReply, aErrCode, aErrComment});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerRequestFileHashEventCallback(TObject aSender, TElSftpCheckFileExtension aExtension, TElSftpCheckFileReply aReply, TSBInteger aErrCode, TSBString aErrComment);
    }
    // </editor-fold>
}
