/*
 * Wraps a handler for a file-hash request made against an open handle. invoke passes the sender, a
 * data object, the check-file extension, the reply, the error code and the comment to whatever
 * method the base class holds, in a fixed order.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerRequestFileHashByHandleEvent extends FpcBaseProcVarType
{
    public TElSFTPServerRequestFileHashByHandleEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerRequestFileHashByHandleEvent()
    {
        //nothing to do
    }

    public TElSFTPServerRequestFileHashByHandleEvent(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * The class list has six entries, and TObject appears twice, for aSender and aData. Reordering
     * either this list or the interface parameters breaks the match between them.
     */
    public TElSFTPServerRequestFileHashByHandleEvent(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerRequestFileHashByHandleEventCallback", 
        new Class []{TObject.class, TObject.class, TElSftpCheckFileExtension.class, TElSftpCheckFileReply.class, TSBInteger.class, TSBString.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, TObject aData, TElSftpCheckFileExtension aExtension, TElSftpCheckFileReply aReply, TSBInteger aErrCode, TSBString aErrComment)
    {
        // The array order mirrors the six-entry class list, so aData must stay second and
        // aExtension third.
        this.invokeObjectFunc(
            new Object[]{aSender, aData, aExtension, aReply, aErrCode, aErrComment});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerRequestFileHashByHandleEventCallback(TObject aSender, TObject aData, TElSftpCheckFileExtension aExtension, TElSftpCheckFileReply aReply, TSBInteger aErrCode, TSBString aErrComment);
    }
    // </editor-fold>
}
