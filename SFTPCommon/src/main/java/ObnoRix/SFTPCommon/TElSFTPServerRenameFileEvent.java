/*
 * Forwards a rename request to a bound handler. invoke packs the sender, old path, new path, flags
 * and the two result objects into a six-slot array for invokeObjectFunc, and the Callback
 * constructor binds a Java object implementing Callback.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerRenameFileEvent extends FpcBaseProcVarType
{

    public TElSFTPServerRenameFileEvent(Object obj, String MethodName, Class[] ParamTypes)
    {
        super(obj, MethodName, ParamTypes);
    }

    public TElSFTPServerRenameFileEvent(TMethod method)
    {
        super(method);
    }

    public TElSFTPServerRenameFileEvent()
    {
        super();
    }

    /**
     * OldPath and NewPath share the String type, so the compiler cannot catch them being swapped
     * in the array or in the Class list. Flags is boxed to Integer and reaches the handler as a
     * copy.
     */
    public final void invoke(TObject Sender, String OldPath, String NewPath, int Flags,
        TSBInteger ErrorCode, TSBString Comment)
    {
        Object[] params = new Object[6];
        params[0] = Sender;
        params[1] = OldPath;
        params[2] = NewPath;
        params[3] = Flags;
        params[4] = ErrorCode;
        params[5] = Comment;
        invokeObjectFunc(params);
    }

    public TElSFTPServerRenameFileEvent(TElSFTPServerRenameFileEvent.Callback callback)
    {
        super();
        // Bind the callback through a temporary and copy its method reference into this one.
        new FpcBaseProcVarType(callback, "tElSFTPServerRenameFileEventCallback",
            new Class[]{TObject.class, String.class, String.class, int.class, TSBInteger.class,
                TSBString.class}).method.fpcDeepCopy(this.method);
    }

    public interface Callback
    {

        public void tElSFTPServerRenameFileEventCallback(TObject Sender, String OldPath,
            String NewPath, int Flags, TSBInteger ErrorCode, TSBString Comment);

    }

}
