/*
 * Wraps a callback that receives a sender and the finished TSBDataStorageOperation, so it can be
 * stored and fired as a proc var. invoke packs the two arguments in parameter order into an Object
 * array and hands them to invokeObjectFunc.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBDataStorageOperationFinishEvent extends org.freepascal.rtl.FpcBaseProcVarType
{
    public final void invoke(TObject Sender, TSBDataStorageOperation Operation)
    {
        Object[] args = new Object[2];
        Object[] argsAlias = args;
        argsAlias[0] = Sender;
        argsAlias[1] = Operation;
        this.invokeObjectFunc(args);
    }

    public static interface Callback
    {
        public void tsbDataStorageOperationFinishEventCallback(TObject Sender, TSBDataStorageOperation Operation);
    }

    public TSBDataStorageOperationFinishEvent(Callback callback)
    {
        Class[] argTypes = new Class[2];
        Class[] argTypesAlias = argTypes;
        argTypesAlias[0] = TObject.class;
        argTypesAlias[1] = TSBDataStorageOperation.class;
        // Resolves the Callback method by name and by the two types above, then deep-copies that
        // binding into this object's method so later invoke calls reach callback.
        new FpcBaseProcVarType(callback, "tsbDataStorageOperationFinishEventCallback", argTypes).method.fpcDeepCopy(super.method);
    }

    public TSBDataStorageOperationFinishEvent()
    {
        super();
    }

    public TSBDataStorageOperationFinishEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBDataStorageOperationFinishEvent(TMethod meth)
    {
        super(meth);
    }
}
