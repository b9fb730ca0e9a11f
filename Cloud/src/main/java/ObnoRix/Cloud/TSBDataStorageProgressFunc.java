/*
 * Wraps a progress function that receives the operation, the Total and Current counts, a
 * caller-supplied Data object and a Cancel flag, so it can be stored and fired as a proc var.
 * Unlike the event form, it takes no sender. invoke packs the arguments in parameter order and
 * hands them to invokeObjectFunc.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBDataStorageProgressFunc extends org.freepascal.rtl.FpcBaseProcVarType
{
    public final void invoke(TSBDataStorageOperation Operation, long/*int64*/ Total, long/*int64*/ Current, TObject Data, TSBBoolean Cancel)
    {
        Object[] args = new Object[5];
        Object[] argsAlias = args;
        argsAlias[0] = Operation;
        argsAlias[1] = Total;
        argsAlias[2] = Current;
        // Data is passed through untouched, so the callback gets whatever object the caller
        // supplied, null included.
        argsAlias[3] = Data;
        argsAlias[4] = Cancel;
        this.invokeObjectFunc(args);
    }

    public static interface Callback
    {
        public void tsbDataStorageProgressFuncCallback(TSBDataStorageOperation Operation, long/*int64*/ Total, long/*int64*/ Current, TObject Data, TSBBoolean Cancel);
    }

    public TSBDataStorageProgressFunc(Callback callback)
    {
        Class[] argTypes = new Class[5];
        Class[] argTypesAlias = argTypes;
        argTypesAlias[0] = TSBDataStorageOperation.class;
        argTypesAlias[1] = long.class;
        argTypesAlias[2] = long.class;
        argTypesAlias[3] = TObject.class;
        argTypesAlias[4] = TSBBoolean.class;
        // The argTypes order follows the Callback method exactly, with long.class for the two
        // counts, which are boxed to Long only inside invoke.
        new FpcBaseProcVarType(callback, "tsbDataStorageProgressFuncCallback", argTypes).method.fpcDeepCopy(super.method);
    }

    public TSBDataStorageProgressFunc()
    {
        super();
    }

    public TSBDataStorageProgressFunc(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBDataStorageProgressFunc(TMethod meth)
    {
        super(meth);
    }
}
