/*
 * Forwards a call carrying a path and several result objects to a bound handler. invoke packs
 * seven arguments for invokeObjectFunc, and the Callback constructor lets a Java object
 * implementing Callback serve as the handler.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerRequestAbsolutePathEvent extends FpcBaseProcVarType
{

    public TElSFTPServerRequestAbsolutePathEvent(Object obj, String MethodName, Class[] ParamTypes)
    {
        super(obj, MethodName, ParamTypes);
    }

    public TElSFTPServerRequestAbsolutePathEvent(TMethod method)
    {
        super(method);
    }

    public TElSFTPServerRequestAbsolutePathEvent()
    {
        super();
    }

    /**
     * Path comes in as an immutable String, while AbsolutePath, Control, ComposePath, ErrorCode
     * and Comment are passed as references. Any state the handler sets in them is what the caller
     * sees once invoke returns.
     */
    public final void invoke(TObject Sender, String Path, TSBString AbsolutePath,
        TSBSftpRealpathControl Control, TElStringList ComposePath, TSBInteger ErrorCode,
        TSBString Comment)
    {
        Object[] params = new Object[7];
        params[0] = Sender;
        params[1] = Path;
        params[2] = AbsolutePath;
        params[3] = Control;
        params[4] = ComposePath;
        params[5] = ErrorCode;
        params[6] = Comment;
        invokeObjectFunc(params);
    }

    /**
     * The seven Class entries, including TSBSftpRealpathControl and TElStringList, must keep the
     * Callback method's exact types and order.
     */
    public TElSFTPServerRequestAbsolutePathEvent(
        TElSFTPServerRequestAbsolutePathEvent.Callback callback)
    {
        super();
        // Bind the callback through a temporary and copy its method reference into this one.
        new FpcBaseProcVarType(callback, "tElSFTPServerRequestAbsolutePathEventCallback",
            new Class[]{
                TObject.class, String.class, TSBString.class, TSBSftpRealpathControl.class,
                TElStringList.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(this.method);
    }

    public interface Callback
    {

        public void tElSFTPServerRequestAbsolutePathEventCallback(TObject Sender, String Path,
            TSBString AbsolutePath, TSBSftpRealpathControl Control, 
            TElStringList ComposePath, TSBInteger ErrorCode, TSBString Comment);

    }

}
