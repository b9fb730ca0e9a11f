/*
 * Holds a bound handler for a find-first request and forwards calls to it. invoke packs six
 * arguments into an array for the inherited invokeObjectFunc. The Callback constructor binds any
 * object implementing Callback as that handler.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerFindFirstEvent extends FpcBaseProcVarType
{

    public TElSFTPServerFindFirstEvent(Object obj, String MethodName, Class[] ParamTypes)
    {
        super(obj, MethodName, ParamTypes);
    }

    public TElSFTPServerFindFirstEvent(TMethod method)
    {
        super(method);
    }

    public TElSFTPServerFindFirstEvent()
    {
        super();
    }

    /**
     * Slot order must follow the handler's parameter order. Data, Info, ErrorCode and Comment
     * reach it as the same references, so any change the handler makes to their state is what the
     * caller reads afterwards.
     */
    public final void invoke(TObject Sender, String Path, TSBObject Data, TElSftpFileInfo Info,
        TSBInteger ErrorCode, TSBString Comment)
    {
        Object[] params = new Object[6];
        params[0] = Sender;
        params[1] = Path;
        params[2] = Data;
        params[3] = Info;
        params[4] = ErrorCode;
        params[5] = Comment;
        invokeObjectFunc(params);
    }

    /**
     * The method name and Class array used inside must stay in step with the Callback method's
     * name and its parameter types and order.
     */
    public TElSFTPServerFindFirstEvent(TElSFTPServerFindFirstEvent.Callback callback)
    {
        super();
        // Bind the callback through a temporary and copy its method reference into this one.
        new FpcBaseProcVarType(callback, "tElSFTPServerFindFirstEventCallback",
            new Class[]{TObject.class, String.class, TSBObject.class, TElSftpFileInfo.class,
                TSBInteger.class, TSBString.class}).method.fpcDeepCopy(this.method);
    }

    public interface Callback
    {

        public void tElSFTPServerFindFirstEventCallback(TObject Sender, String Path, TSBObject Data,
            TElSftpFileInfo Info, TSBInteger ErrorCode, TSBString Comment);

    }

}
