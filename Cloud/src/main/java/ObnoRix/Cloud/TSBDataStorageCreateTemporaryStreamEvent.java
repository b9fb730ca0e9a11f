/*
 * Wraps a callback that lets a listener supply a temporary stream, so it can be stored and fired
 * as a proc var. invoke packs the sender, the stream array and the release flag in that order and
 * passes them to invokeObjectFunc.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBDataStorageCreateTemporaryStreamEvent extends org.freepascal.rtl.FpcBaseProcVarType
{
    public final void invoke(TObject Sender, TElStream[] Stream, TSBBoolean ReleaseStreamAfterUse)
    {
        Object[] args = new Object[3];
        Object[] argsAlias = args;
        argsAlias[0] = Sender;
        // Stream is passed as an array, so a stream the callback stores into one of its elements
        // is visible to the caller after invoke returns.
        argsAlias[1] = Stream;
        // Goes into the array as the same reference, so any change the callback makes to this
        // object is seen by the caller.
        argsAlias[2] = ReleaseStreamAfterUse;
        this.invokeObjectFunc(args);
    }

    public static interface Callback
    {
        public void tsbDataStorageCreateTemporaryStreamEventCallback(TObject Sender, TElStream[] Stream, TSBBoolean ReleaseStreamAfterUse);
    }

    public TSBDataStorageCreateTemporaryStreamEvent(Callback callback)
    {
        try
        {
            Class[] argTypes = new Class[3];
            Class[] argTypesAlias = argTypes;
            argTypesAlias[0] = TObject.class;
            // This string names TElStream[]. Class.forName can throw a checked exception, which is
            // why the body sits in try and rethrows.
            argTypesAlias[1] = Class.forName("[LObnoRix.Base.TElStream;");
            argTypesAlias[2] = TSBBoolean.class;
            // Copies the method bound to the callback and these three types into this object, so
            // the order must match the Callback method's parameters.
            new FpcBaseProcVarType(callback, "tsbDataStorageCreateTemporaryStreamEventCallback", argTypes).method.fpcDeepCopy(super.method);
        }
        catch (final Throwable fpcTempException)
        {
            throw rethrow(fpcTempException);
        }
    }

    public TSBDataStorageCreateTemporaryStreamEvent()
    {
        super();
    }

    public TSBDataStorageCreateTemporaryStreamEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBDataStorageCreateTemporaryStreamEvent(TMethod meth)
    {
        super(meth);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throw_obj) throws T
    {
        throw (T)throw_obj;
    }
}
