/*
 * Wraps a callback that takes a sender and a TElHTTPSClient so it can be stored and fired as a
 * proc var. invoke packs both arguments into an Object array in parameter order and hands them to
 * invokeObjectFunc.
 */
package ObnoRix.Cloud;

import ObnoRix.HTTPClient.TElHTTPSClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBAWSS3BeforeRequestSigningEvent extends FpcBaseProcVarType
{
    public final void invoke(TObject Sender, TElHTTPSClient HttpClient)
    {
        Object[] args = new Object[2];
        Object[] argsAlias = args;
        argsAlias[0] = Sender;
        argsAlias[1] = HttpClient;
        this.invokeObjectFunc(args);
    }

    public static interface Callback
    {
        public void tsbawss3BeforeRequestSigningEventCallback(TObject Sender, TElHTTPSClient HttpClient);
    }

    public TSBAWSS3BeforeRequestSigningEvent(Callback callback)
    {
        Class[] argTypes = new Class[2];
        Class[] argTypesAlias = argTypes;
        argTypesAlias[0] = TObject.class;
        argTypesAlias[1] = TElHTTPSClient.class;
        // Binds a temporary proc var to callback by method name and the two types above, then
        // deep-copies its method into this object's own. argTypes must therefore list the Callback
        // method's parameter types in the same order.
        new FpcBaseProcVarType(callback, "tsbawss3BeforeRequestSigningEventCallback", argTypes).method.fpcDeepCopy(super.method);    
    }

    public TSBAWSS3BeforeRequestSigningEvent()
    {
        super();    
    }

    public TSBAWSS3BeforeRequestSigningEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);    
    }

    public TSBAWSS3BeforeRequestSigningEvent(TMethod meth)
    {
        super(meth);    
    }
}
