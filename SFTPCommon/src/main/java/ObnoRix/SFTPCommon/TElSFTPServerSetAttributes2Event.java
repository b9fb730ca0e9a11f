/*
 * Wraps a handler that sets file attributes on an object identified by a data argument rather than
 * a path. invoke passes the sender, the data object, the TElSftpFileAttributes, an error code and
 * a comment.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerSetAttributes2Event extends FpcBaseProcVarType
{
    public TElSFTPServerSetAttributes2Event(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerSetAttributes2Event()
    {
        //nothing to do
    }

    public TElSFTPServerSetAttributes2Event(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * The second class is TObject rather than String, which is the only difference from
     * TElSFTPServerSetAttributesEvent's list. Each Callback must match its own list exactly.
     */
    public TElSFTPServerSetAttributes2Event(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerSetAttributes2EventCallback", 
        new Class []{TObject.class, TObject.class, TElSftpFileAttributes.class, TSBInteger.class, TSBString.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, TObject aData, TElSftpFileAttributes aAttributes, TSBInteger aErrorCode, TSBString aComment)
    {
        // aData goes second, matching the TObject entry in the class list.
        this.invokeObjectFunc(
            new Object[]{aSender, aData, aAttributes, aErrorCode, aComment});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerSetAttributes2EventCallback(TObject aSender, TObject aData, TElSftpFileAttributes aAttributes, TSBInteger aErrorCode, TSBString aComment);
    }
    // </editor-fold>
}
