/*
 * Wraps a handler for a find-next request. Callers invoke it with five arguments, which go into an
 * array and are dispatched by the inherited invokeObjectFunc to whatever method the chosen
 * constructor bound.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerFindNextEvent extends FpcBaseProcVarType
{

    public TElSFTPServerFindNextEvent(Object obj, String MethodName, Class[] ParamTypes)
    {
        super(obj, MethodName, ParamTypes);
    }

    public TElSFTPServerFindNextEvent(TMethod method)
    {
        super(method);
    }

    public TElSFTPServerFindNextEvent()
    {
        super();
    }

    /**
     * Data is passed as a plain reference, so the handler can use it but cannot make the caller's
     * variable point elsewhere. Info, ErrorCode and Comment likewise share their state with the
     * caller.
     */
    public final void invoke(TObject Sender, TObject Data, TElSftpFileInfo Info,
        TSBInteger ErrorCode, TSBString Comment)
    {
        Object[] params = new Object[5];
        params[0] = Sender;
        params[1] = Data;
        params[2] = Info;
        params[3] = ErrorCode;
        params[4] = Comment;
        invokeObjectFunc(params);
    }

    /**
     * The Class list has five entries in the same order as invoke's parameters. Adding a parameter
     * means changing invoke, this list and the Callback method together.
     */
    public TElSFTPServerFindNextEvent(TElSFTPServerFindNextEvent.Callback callback)
    {
        super();
        // Bind the callback through a temporary and copy its method reference into this one.
        new FpcBaseProcVarType(callback, "tElSFTPServerFindNextEventCallback",
            new Class[]{TObject.class, TObject.class, TElSftpFileInfo.class, TSBInteger.class,
                TSBString.class}).method.fpcDeepCopy(this.method);
    }

    public interface Callback
    {

        public void tElSFTPServerFindNextEventCallback(TObject Sender, TObject Data,
            TElSftpFileInfo Info, TSBInteger ErrorCode, TSBString Comment);

    }

}
