/*
 * Wraps a callback that reports a signature result, so it can be stored and fired as a proc var.
 * invoke packs the sender, the success flag, the error code, the verifier and the TryAgain flag in
 * parameter order and passes them to invokeObjectFunc.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElMessageVerifier;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBDataStorageSecHandlerSignatureFoundEvent extends org.freepascal.rtl.FpcBaseProcVarType
{
    public final void invoke(TObject Sender, boolean Success, int/*integer*/ ErrorCode, TElMessageVerifier Verifier, TSBBoolean TryAgain)
    {
        Object[] args = new Object[5];
        Object[] argsAlias = args;
        argsAlias[0] = Sender;
        // Success and ErrorCode are boxed to Boolean and Integer in the array, while argTypes
        // lists the primitive boolean.class and int.class to match the Callback method.
        argsAlias[1] = Success;
        argsAlias[2] = ErrorCode;
        argsAlias[3] = Verifier;
        // Passed as the same reference, so a change the callback makes to TryAgain is seen by the
        // caller after invoke.
        argsAlias[4] = TryAgain;
        this.invokeObjectFunc(args);
    }

    public static interface Callback
    {
        public void tsbDataStorageSecHandlerSignatureFoundEventCallback(TObject Sender, boolean Success, int/*integer*/ ErrorCode, TElMessageVerifier Verifier, TSBBoolean TryAgain);
    }

    public TSBDataStorageSecHandlerSignatureFoundEvent(Callback callback)
    {
        Class[] argTypes = new Class[5];
        Class[] argTypesAlias = argTypes;
        argTypesAlias[0] = TObject.class;
        argTypesAlias[1] = boolean.class;
        argTypesAlias[2] = int.class;
        argTypesAlias[3] = TElMessageVerifier.class;
        argTypesAlias[4] = TSBBoolean.class;
        // Binds callback by method name and these five types, then deep-copies that binding into
        // this object's own method.
        new FpcBaseProcVarType(callback, "tsbDataStorageSecHandlerSignatureFoundEventCallback", argTypes).method.fpcDeepCopy(super.method);
    }

    public TSBDataStorageSecHandlerSignatureFoundEvent()
    {
        super();
    }

    public TSBDataStorageSecHandlerSignatureFoundEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBDataStorageSecHandlerSignatureFoundEvent(TMethod meth)
    {
        super(meth);
    }
}
