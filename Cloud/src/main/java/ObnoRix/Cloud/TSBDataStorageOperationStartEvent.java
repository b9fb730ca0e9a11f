/*
 * Wraps a callback fired when a data-storage operation starts, so it can be stored and fired as a
 * proc var. invoke packs the sender, the operation and the Cancel flag in parameter order and
 * passes them to invokeObjectFunc.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBDataStorageOperationStartEvent extends org.freepascal.rtl.FpcBaseProcVarType
{
    public final void invoke(TObject Sender, TSBDataStorageOperation Operation, TSBBoolean Cancel)
    {
        Object[] args = new Object[3];
        Object[] argsAlias = args;
        argsAlias[0] = Sender;
        argsAlias[1] = Operation;
        // Placed in the array as the same reference, so a change the callback makes to Cancel is
        // visible to the caller afterwards.
        argsAlias[2] = Cancel;
        this.invokeObjectFunc(args);
    }

    public static interface Callback
    {
        public void tsbDataStorageOperationStartEventCallback(TObject Sender, TSBDataStorageOperation Operation, TSBBoolean Cancel);
    }

    public TSBDataStorageOperationStartEvent(Callback callback)
    {
        Class[] argTypes = new Class[3];
        Class[] argTypesAlias = argTypes;
        argTypesAlias[0] = TObject.class;
        argTypesAlias[1] = TSBDataStorageOperation.class;
        argTypesAlias[2] = TSBBoolean.class;
        // Binds callback's method by name and the three types above, then deep-copies the binding
        // into this object's own method.
        new FpcBaseProcVarType(callback, "tsbDataStorageOperationStartEventCallback", argTypes).method.fpcDeepCopy(super.method);
    }

    public TSBDataStorageOperationStartEvent()
    {
        super();
    }

    public TSBDataStorageOperationStartEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBDataStorageOperationStartEvent(TMethod meth)
    {
        super(meth);
    }
}
