/*
 * Carries a handler for a read-symlink request. invoke forwards the sender, path, an Info object,
 * ErrorCode and Comment through a five-slot array to invokeObjectFunc, and the Callback
 * constructor binds a Java object as the target.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerReadSymLinkEvent extends FpcBaseProcVarType
{

    public TElSFTPServerReadSymLinkEvent(Object obj, String MethodName, Class[] ParamTypes)
    {
        super(obj, MethodName, ParamTypes);
    }

    public TElSFTPServerReadSymLinkEvent(TMethod method)
    {
        super(method);
    }

    public TElSFTPServerReadSymLinkEvent()
    {
        super();
    }

    /**
     * Path is an immutable String, so data flows in through it only. Info, ErrorCode and Comment
     * are the only arguments whose state the handler can change for the caller to see.
     */
    public final void invoke(TObject Sender, String Path, TElSftpFileInfo Info,
        TSBInteger ErrorCode, TSBString Comment)
    {
        Object[] params = new Object[5];
        params[0] = Sender;
        params[1] = Path;
        params[2] = Info;
        params[3] = ErrorCode;
        params[4] = Comment;
        invokeObjectFunc(params);
    }

    /**
     * The Class array lists the same five types in the same order as invoke and the Callback
     * method.
     */
    public TElSFTPServerReadSymLinkEvent(TElSFTPServerReadSymLinkEvent.Callback callback)
    {
        super();
        // Bind the callback through a temporary and copy its method reference into this one.
        new FpcBaseProcVarType(callback, "tElSFTPServerReadSymLinkEventCallback",
            new Class[]{TObject.class, String.class, TElSftpFileInfo.class, TSBInteger.class,
                TSBString.class}).method.fpcDeepCopy(this.method);
    }

    public interface Callback
    {

        public void tElSFTPServerReadSymLinkEventCallback(TObject Sender, String Path,
            TElSftpFileInfo Info, TSBInteger ErrorCode, TSBString Comment);

    }

}
