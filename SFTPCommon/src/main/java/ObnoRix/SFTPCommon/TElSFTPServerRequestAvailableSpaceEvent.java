/*
 * Wraps a handler for an available-space request so it can be stored and called like a procedural
 * variable. A handler is bound through one of the constructors, and invoke forwards the sender,
 * path, reply object, error code and error comment to it through the base class.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerRequestAvailableSpaceEvent extends FpcBaseProcVarType
{
    public TElSFTPServerRequestAvailableSpaceEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerRequestAvailableSpaceEvent()
    {
        //nothing to do
    }

    public TElSFTPServerRequestAvailableSpaceEvent(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * Binds a Callback implementation by naming its interface method. The name string and the five
     * classes must stay in step with the Callback declaration below, because nothing else here
     * ties them together.
     */
    public TElSFTPServerRequestAvailableSpaceEvent(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerRequestAvailableSpaceEventCallback", 
        new Class []{TObject.class, String.class, TElSftpSpaceAvailableReply.class, TSBInteger.class, TSBString.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, String aPath, TElSftpSpaceAvailableReply aReply, TSBInteger aErrCode, TSBString aErrComment)
    {
        // Arguments are packed in the same order as the class list above, so aPath stays second
        // and aReply third.
        this.invokeObjectFunc(
            new Object[]{aSender, aPath, aReply, aErrCode, aErrComment});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerRequestAvailableSpaceEventCallback(TObject aSender, String aPath, TElSftpSpaceAvailableReply aReply, TSBInteger aErrCode, TSBString aErrComment);
    }
    // </editor-fold>
}
