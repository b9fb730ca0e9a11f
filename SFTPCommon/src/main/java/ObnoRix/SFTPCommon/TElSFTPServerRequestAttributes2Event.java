/*
 * Forwards an attributes request to a bound handler, identified by a Data object rather than a
 * path. invoke packs five arguments for invokeObjectFunc, and the Callback constructor binds a
 * Java object implementing Callback.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSFTPServerRequestAttributes2Event extends FpcBaseProcVarType
{

    public TElSFTPServerRequestAttributes2Event(Object obj, String MethodName, Class[] ParamTypes)
    {
        super(obj, MethodName, ParamTypes);
    }

    public TElSFTPServerRequestAttributes2Event(TMethod method)
    {
        super(method);
    }

    public TElSFTPServerRequestAttributes2Event()
    {
        super();
    }

    /**
     * Attributes is handed over as the caller's own object, so whatever the handler sets on it is
     * visible to the caller without any return value. ErrorCode and Comment report status the same
     * way.
     */
    public final void invoke(TObject Sender, TObject Data, TElSftpFileAttributes Attributes,
        TSBInteger ErrorCode, TSBString Comment)
    {
        Object[] params = new Object[5];
        params[0] = Sender;
        params[1] = Data;
        params[2] = Attributes;
        params[3] = ErrorCode;
        params[4] = Comment;
        invokeObjectFunc(params);
    }

    /**
     * The Class list mirrors invoke's parameters. Because Data is declared TObject here, listing
     * TSBObject.class would describe a different method.
     */
    public TElSFTPServerRequestAttributes2Event(
        TElSFTPServerRequestAttributes2Event.Callback callback)
    {
        super();
        // Bind the callback through a temporary and copy its method reference into this one.
        new FpcBaseProcVarType(callback, "tElSFTPServerRequestAttributes2EventCallback",
            new Class[]{
                TObject.class, TObject.class, TElSftpFileAttributes.class,
                TSBInteger.class, TSBString.class}).method.fpcDeepCopy(this.method);
    }

    public interface Callback
    {

        public void tElSFTPServerRequestAttributes2EventCallback(TObject Sender, TObject Data,
            TElSftpFileAttributes Attributes, TSBInteger ErrorCode, TSBString Comment);

    }

}
