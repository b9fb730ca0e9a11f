/*
 * Wraps a handler that is asked for a user's home directory. invoke passes the sender, the user
 * name, a TSBString for the directory, an error code and a comment to the bound method.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerRequestHomeDirectoryEvent extends FpcBaseProcVarType
{
    /**
     * Lets any object act as the handler by naming one of its methods and that method's parameter
     * types, without implementing Callback.
     */
    public TElSFTPServerRequestHomeDirectoryEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerRequestHomeDirectoryEvent()
    {
        //nothing to do
    }

    public TElSFTPServerRequestHomeDirectoryEvent(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * TSBString appears twice in the list, in third and fifth position, for the home directory and
     * the error comment. Swapping them would still match by type, so only the order keeps them
     * apart.
     */
    public TElSFTPServerRequestHomeDirectoryEvent(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerRequestHomeDirectoryEventCallback", 
        new Class []{TObject.class, String.class, TSBString.class, TSBInteger.class, TSBString.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, String aUsername, TSBString aHomeDir, TSBInteger aErrCode, TSBString aErrComment)
    {
        // The user name travels as a plain String, while the directory travels as a TSBString.
        this.invokeObjectFunc(
            new Object[]{aSender, aUsername, aHomeDir, aErrCode, aErrComment});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerRequestHomeDirectoryEventCallback(TObject aSender, String aUsername, TSBString aHomeDir, TSBInteger aErrCode, TSBString aErrComment);
    }
    // </editor-fold>
}
