/*
 * Wraps a handler for a remove request. invoke sends the sender, path, ErrorCode and Comment as a
 * four-slot array to invokeObjectFunc. The Callback constructor binds an object implementing
 * Callback by method name and parameter types.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerRemoveEvent extends FpcBaseProcVarType
{

    public TElSFTPServerRemoveEvent(Object obj, String MethodName, Class[] ParamTypes)
    {
        super(obj, MethodName, ParamTypes);
    }

    public TElSFTPServerRemoveEvent(TMethod method)
    {
        super(method);
    }

    public TElSFTPServerRemoveEvent()
    {
        super();
    }

    /**
     * With a void return, ErrorCode and Comment are the only channel for an outcome. The handler
     * receives the same references, so the caller reads whatever it set in them once invoke
     * returns.
     */
    public final void invoke(TObject Sender, String Path, TSBInteger ErrorCode, TSBString Comment)
    {
        Object[] params = new Object[4];
        params[0] = Sender;
        params[1] = Path;
        params[2] = ErrorCode;
        params[3] = Comment;
        invokeObjectFunc(params);
    }

    public TElSFTPServerRemoveEvent(TElSFTPServerRemoveEvent.Callback callback)
    {
        super();
        // Bind the callback through a temporary and copy its method reference into this one.
        new FpcBaseProcVarType(callback, "tElSFTPServerRemoveEventCallback",
            new Class[]{TObject.class, String.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(this.method);
    }

    public interface Callback
    {

        public void tElSFTPServerRemoveEventCallback(TObject Sender, String Path,
            TSBInteger ErrorCode, TSBString Comment);

    }

}
