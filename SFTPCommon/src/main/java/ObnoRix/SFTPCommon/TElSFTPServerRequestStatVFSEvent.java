/*
 * Wraps a handler for a file-system statistics request on a path. invoke forwards the sender, the
 * path, a TElSftpStatVFSReply, an error code and a comment, in that order, to the method the base
 * class holds.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerRequestStatVFSEvent extends FpcBaseProcVarType
{
    public TElSFTPServerRequestStatVFSEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerRequestStatVFSEvent()
    {
        //nothing to do
    }

    public TElSFTPServerRequestStatVFSEvent(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * The name string must equal the Callback method name exactly, and the five classes must match
     * its parameters position by position.
     */
    public TElSFTPServerRequestStatVFSEvent(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerRequestStatVFSEventCallback", 
        new Class []{TObject.class, String.class, TElSftpStatVFSReply.class, TSBInteger.class, TSBString.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, String aPath, TElSftpStatVFSReply aReply, TSBInteger aErrCode, TSBString aErrComment)
    {
        // The argument order here is the order the bound method receives.
        this.invokeObjectFunc(
            new Object[]{aSender, aPath, aReply, aErrCode, aErrComment});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerRequestStatVFSEventCallback(TObject aSender, String aPath, TElSftpStatVFSReply aReply, TSBInteger aErrCode, TSBString aErrComment);
    }
    // </editor-fold>
}
