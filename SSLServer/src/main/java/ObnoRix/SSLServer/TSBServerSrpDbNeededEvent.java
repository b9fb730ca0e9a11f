/*
 * Wraps, as a method-pointer object, a callback that takes a sender, a user name and four byte
 * arrays and returns a boolean. invoke packs the six arguments into an array, calls
 * invokeObjectFunc and unboxes the Boolean result. The Callback constructor binds the interface's
 * single method by name and parameter types, then copies the resolved method into this object's
 * method field.
 */
package ObnoRix.SSLServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBServerSrpDbNeededEvent extends FpcBaseProcVarType
{

    public interface Callback
    {

        boolean tsbServerSrpDbNeededEventCallback(TObject Sender, String UserName, byte[] N, byte[] g, byte[] s, byte[] v);
    }

    /**
     * The unchecked generic cast lets a checked exception escape a constructor that does not
     * declare it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
      throws T
    {
        throw (T)thrown;
    }

    public final boolean invoke(TObject Sender, String UserName, byte[] N, byte[] g, byte[] s, byte[] v)
     {
        int i = 0;
        Object[] args = new Object[6];
        args[0] = Sender;
        args[1] = UserName;
        args[2] = N;
        args[3] = g;
        args[4] = s;
        args[5] = v;
        boolean result = (Boolean)invokeObjectFunc(args);
        return result;
    }

    public TSBServerSrpDbNeededEvent(Object inst, String methodName, Class[] argTypes)
     {
        super(inst, methodName, argTypes);
    }

    public TSBServerSrpDbNeededEvent(TMethod meth)
     {
        super(meth);
    }

    public TSBServerSrpDbNeededEvent()
     {
        super();
    }

    public TSBServerSrpDbNeededEvent(Callback intf)
     {
        // Class.forName("[B") resolves to byte[].class, so the lookup matches the callback's four
        // byte-array parameters.
        try { new FpcBaseProcVarType(intf, "tsbServerSrpDbNeededEventCallback", new Class[]{TObject.class, String.class, Class.forName("[B"), Class.forName("[B"), Class.forName("[B"), Class.forName("[B")}).method.fpcDeepCopy(super.method); }
        catch (Throwable e) { throw rethrow(e); }
    }

}
