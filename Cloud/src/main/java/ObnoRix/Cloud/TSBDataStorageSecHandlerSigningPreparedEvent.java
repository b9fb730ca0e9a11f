/*
 * Wraps a callback that receives a sender and the prepared TElMessageSigner, so it can be stored
 * and fired as a proc var. invoke packs both arguments in parameter order into an Object array and
 * passes them to invokeObjectFunc.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElMessageSigner;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBDataStorageSecHandlerSigningPreparedEvent extends org.freepascal.rtl.FpcBaseProcVarType
{
    public final void invoke(TObject Sender, TElMessageSigner Signer)
    {
        Object[] args = new Object[2];
        Object[] argsAlias = args;
        argsAlias[0] = Sender;
        // The signer goes in as the same reference, so settings the callback changes on it stay on
        // the caller's signer.
        argsAlias[1] = Signer;
        this.invokeObjectFunc(args);
    }

    public static interface Callback
    {
        public void tsbDataStorageSecHandlerSigningPreparedEventCallback(TObject Sender, TElMessageSigner Signer);
    }

    public TSBDataStorageSecHandlerSigningPreparedEvent(Callback callback)
    {
        Class[] argTypes = new Class[2];
        Class[] argTypesAlias = argTypes;
        argTypesAlias[0] = TObject.class;
        argTypesAlias[1] = TElMessageSigner.class;
        // Binds callback by method name and the two types above, then deep-copies the binding into
        // this object's method.
        new FpcBaseProcVarType(callback, "tsbDataStorageSecHandlerSigningPreparedEventCallback", argTypes).method.fpcDeepCopy(super.method);
    }

    public TSBDataStorageSecHandlerSigningPreparedEvent()
    {
        super();
    }

    public TSBDataStorageSecHandlerSigningPreparedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBDataStorageSecHandlerSigningPreparedEvent(TMethod meth)
    {
        super(meth);
    }
}
