/*
 * Wraps a progress callback so it can be stored and fired as a proc var. invoke packs the sender,
 * the operation, the Total and Current counts and the Cancel flag in parameter order into an
 * Object array and passes them to invokeObjectFunc.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBDataStorageProgressEvent extends org.freepascal.rtl.FpcBaseProcVarType
{
    public final void invoke(TObject Sender, TSBDataStorageOperation Operation, long/*int64*/ Total, long/*int64*/ Current, TSBBoolean Cancel)
    {
        Object[] args = new Object[5];
        Object[] argsAlias = args;
        argsAlias[0] = Sender;
        argsAlias[1] = Operation;
        // Total and Current are boxed to Long here, while argTypes uses long.class to match the
        // Callback method's primitive parameters.
        argsAlias[2] = Total;
        argsAlias[3] = Current;
        // Passed as the same reference, so a change the callback makes to this object reaches the
        // caller.
        argsAlias[4] = Cancel;
        this.invokeObjectFunc(args);
    }

    public static interface Callback
    {
        public void tsbDataStorageProgressEventCallback(TObject Sender, TSBDataStorageOperation Operation, long/*int64*/ Total, long/*int64*/ Current, TSBBoolean Cancel);
    }

    public TSBDataStorageProgressEvent(Callback callback)
    {
        Class[] argTypes = new Class[5];
        Class[] argTypesAlias = argTypes;
        argTypesAlias[0] = TObject.class;
        argTypesAlias[1] = TSBDataStorageOperation.class;
        argTypesAlias[2] = long.class;
        argTypesAlias[3] = long.class;
        argTypesAlias[4] = TSBBoolean.class;
        // Binds callback by method name and these five types, then deep-copies the binding into
        // this object's method.
        new FpcBaseProcVarType(callback, "tsbDataStorageProgressEventCallback", argTypes).method.fpcDeepCopy(super.method);
    }

    public TSBDataStorageProgressEvent()
    {
        super();
    }

    public TSBDataStorageProgressEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBDataStorageProgressEvent(TMethod meth)
    {
        super(meth);
    }
}
