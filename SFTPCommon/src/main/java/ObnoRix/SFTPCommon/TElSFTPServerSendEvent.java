/*
 * Wraps a handler that receives outgoing bytes as a buffer with an offset and a size. invoke
 * forwards these together with the sender.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerSendEvent extends FpcBaseProcVarType
{
    public TElSFTPServerSendEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    // <editor-fold defaultstate="collapsed" desc="Conversion Constructors">
    public TElSFTPServerSendEvent()
    {
        //nothing to do
    }

    public TElSFTPServerSendEvent(TMethod aTMethod)
    {
        super(aTMethod);
    }

    /**
     * int.class describes the callback's primitive parameters, even though the values reach
     * invokeObjectFunc boxed.
     */
    public TElSFTPServerSendEvent(Callback aCallback)
    {
        super(aCallback, "tElSFTPServerSendEventCallback", 
        new Class []{TObject.class, byte[].class, int.class, int.class});
    }
    // </editor-fold>

    public final void invoke(TObject aSender, byte[] aBuffer, int aOffset, int aSize)
    {
        // Java autoboxes aOffset and aSize to Integer here, because the argument array holds only
        // objects.
        this.invokeObjectFunc(
            new Object[]{aSender, aBuffer, aOffset, aSize});
    }

    // <editor-fold defaultstate="collapsed" desc="FromCallbackToProcvar">
    public interface Callback
    {
        public void tElSFTPServerSendEventCallback(TObject aSender, byte[] aBuffer, int aOffset, int aSize);
    }
    // </editor-fold>
}
