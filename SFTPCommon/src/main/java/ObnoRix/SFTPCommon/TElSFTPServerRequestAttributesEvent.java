/*
 * Forwards an attributes request for a path to a bound handler. invoke packs the sender, path, a
 * follow-links flag, an attributes object and the two result objects into six slots for
 * invokeObjectFunc. The Callback constructor binds a Java object implementing Callback.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerRequestAttributesEvent extends FpcBaseProcVarType
{

    public TElSFTPServerRequestAttributesEvent(Object obj, String MethodName, Class[] ParamTypes)
    {
        super(obj, MethodName, ParamTypes);
    }

    public TElSFTPServerRequestAttributesEvent(TMethod method)
    {
        super(method);
    }

    public TElSFTPServerRequestAttributesEvent()
    {
        super();
    }

    /**
     * FollowSymLinks is boxed to Boolean in slot 2, so the handler gets a copy. Attributes,
     * ErrorCode and Comment are the objects whose state it can change for the caller.
     */
    public final void invoke(TObject Sender, String Path, boolean FollowSymLinks,
        TElSftpFileAttributes Attributes, TSBInteger ErrorCode, TSBString Comment)
    {
        Object[] params = new Object[6];
        params[0] = Sender;
        params[1] = Path;
        params[2] = FollowSymLinks;
        params[3] = Attributes;
        params[4] = ErrorCode;
        params[5] = Comment;
        invokeObjectFunc(params);
    }

    /**
     * Here boolean.class, not Boolean.class, matches the primitive parameter of the Callback
     * method.
     */
    public TElSFTPServerRequestAttributesEvent(
        TElSFTPServerRequestAttributesEvent.Callback callback)
    {
        super();
        // Bind the callback through a temporary and copy its method reference into this one.
        new FpcBaseProcVarType(callback, "tElSFTPServerRequestAttributesEventCallback",
            new Class[]{
                TObject.class, String.class, boolean.class, TElSftpFileAttributes.class,
                TSBInteger.class, TSBString.class}).method.fpcDeepCopy(this.method);
    }

    public interface Callback
    {

        public void tElSFTPServerRequestAttributesEventCallback(TObject Sender, String Path,
            boolean FollowSymLinks, TElSftpFileAttributes Attributes, TSBInteger ErrorCode,
            TSBString Comment);

    }

}
