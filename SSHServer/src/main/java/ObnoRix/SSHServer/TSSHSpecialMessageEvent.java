/*
 * Holds a method bound on some instance and calls it with a sender, an integer code, a byte buffer
 * and a size; the binding comes from an object and method name, an existing TMethod, or a Callback
 * implementation.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHSpecialMessageEvent extends FpcBaseProcVarType
{
    public TSSHSpecialMessageEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSSHSpecialMessageEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHSpecialMessageEvent()
    {
    }

    public static interface Callback
    {

        public abstract void tsshSpecialMessageEventCallback(TObject sender, int code, byte buffer[], int size);
    }


    /**
     * Packs the arguments into an Object array in the Callback's parameter order, boxing Code and
     * Size as Integer.
     */
    public final void invoke(TObject Sender, int Code, byte Buffer[], int Size)
    {
        super.invokeObjectFunc(new Object[] {
            Sender, Code, Buffer, Size
        });
    }


    public TSSHSpecialMessageEvent(Callback _callback)
    {
        // Bind the callback through a temporary proc var and copy its method into this one
        try
        {
            new FpcBaseProcVarType(_callback, "tsshSpecialMessageEventCallback", new Class[] {
                TObject.class,
                int.class,
                Class.forName("[B"),
                int.class
            }).method.fpcDeepCopy(super.method);
        }
        catch (Throwable undeclared)
        {
            // Class.forName declares a checked exception, so any failure here is rethrown
            // unchanged without adding a throws clause to this constructor.
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
