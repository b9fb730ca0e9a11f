/*
 * Wraps a handler that sets file attributes on a path given as a String. invoke forwards the
 * sender, the path, the TElSftpFileAttributes, an error code and a comment.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerSetAttributesEvent extends FpcBaseProcVarType
{
    public TElSFTPServerSetAttributesEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerSetAttributesEvent()
    {
        //nothing to do
    }

    public TElSFTPServerSetAttributesEvent(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * The second class is String here, whereas TElSFTPServerSetAttributes2Event lists TObject
     * there. A handler written for one event does not fit the other's Callback.
     */
    public TElSFTPServerSetAttributesEvent(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerSetAttributesEventCallback", 
        new Class []{TObject.class, String.class, TElSftpFileAttributes.class, TSBInteger.class, TSBString.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, String aPath, TElSftpFileAttributes aAttributes, TSBInteger aErrorCode, TSBString aComment)
    {
        // The order must track the class list: the path second and the attributes third.
        this.invokeObjectFunc(
            new Object[]{aSender, aPath, aAttributes, aErrorCode, aComment});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerSetAttributesEventCallback(TObject aSender, String aPath, TElSftpFileAttributes aAttributes, TSBInteger aErrorCode, TSBString aComment);
    }
    // </editor-fold>
}
