/*
 * Delivers an open-file request to a bound handler. invoke places nine arguments into an array in
 * declaration order and hands it to invokeObjectFunc. The Callback constructor binds a Java object
 * implementing Callback under its method name and parameter types.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerOpenFileEvent extends FpcBaseProcVarType
{

    public TElSFTPServerOpenFileEvent(Object obj, String MethodName, Class[] ParamTypes)
    {
        super(obj, MethodName, ParamTypes);
    }

    public TElSFTPServerOpenFileEvent(TMethod method)
    {
        super(method);
    }

    public TElSFTPServerOpenFileEvent()
    {
        super();
    }

    /**
     * Modes, Access and DesiredAccess are ints boxed into Integer objects, so the handler sees
     * copies and nothing it does to them returns to the caller. Since invoke is void, only
     * Attributes, Data, ErrorCode and Comment can carry anything back.
     */
    public final void invoke(TObject Sender, String Path, int Modes, int Access,
        int DesiredAccess, TElSftpFileAttributes Attributes, TSBObject Data,
        TSBInteger ErrorCode, TSBString Comment)
    {
        Object[] params = new Object[9];
        params[0] = Sender;
        params[1] = Path;
        params[2] = Modes;
        params[3] = Access;
        params[4] = DesiredAccess;
        params[5] = Attributes;
        params[6] = Data;
        params[7] = ErrorCode;
        params[8] = Comment;
        invokeObjectFunc(params);
    }

    /**
     * The three int.class entries must stay primitive to match the int parameters of the Callback
     * method, because Integer.class would describe a different signature.
     */
    public TElSFTPServerOpenFileEvent(TElSFTPServerOpenFileEvent.Callback callback)
    {
        super();
        // Bind the callback through a temporary and copy its method reference into this one.
        new FpcBaseProcVarType(callback, "tElSFTPServerOpenFileEventCallback",
            new Class[]{
                TObject.class, String.class, int.class, int.class, int.class,
                TElSftpFileAttributes.class, TSBObject.class, TSBInteger.class,
                TSBString.class}).method.fpcDeepCopy(this.method);
    }

    public interface Callback
    {

        public void tElSFTPServerOpenFileEventCallback(TObject Sender, String Path, int Modes,
            int Access, int DesiredAccess, TElSftpFileAttributes Attributes, TSBObject Data,
            TSBInteger ErrorCode, TSBString Comment);

    }

}
