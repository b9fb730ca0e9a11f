/*
 * Wraps a handler consulted about the vendor-ID extension. invoke passes the sender, the
 * TElSftpVendorIDExtension and a TSBBoolean to the bound method, and nothing else.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerSendVendorIDEvent extends FpcBaseProcVarType
{
    public TElSFTPServerSendVendorIDEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerSendVendorIDEvent()
    {
        //nothing to do
    }

    public TElSFTPServerSendVendorIDEvent(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * Only three classes are listed, with TSBBoolean last, matching the Callback method below
     * position by position.
     */
    public TElSFTPServerSendVendorIDEvent(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerSendVendorIDEventCallback", 
        new Class []{TObject.class, TElSftpVendorIDExtension.class, TSBBoolean.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, TElSftpVendorIDExtension aVendorID, TSBBoolean aSend)
    {
        // The packing order is sender, vendor ID, then the boolean, mirroring the class list.
        this.invokeObjectFunc(
            new Object[]{aSender, aVendorID, aSend});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerSendVendorIDEventCallback(TObject aSender, TElSftpVendorIDExtension aVendorID, TSBBoolean aSend);
    }
    // </editor-fold>
}
